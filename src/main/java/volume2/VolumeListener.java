/*
 * Receives a string result for a given volume type.
 */
package volume2;

import volume.VolumeInfo;

public interface VolumeListener {
    void onResult(VolumeInfo.VolumeType volumeType, String str);
}
