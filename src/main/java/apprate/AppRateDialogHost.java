/*
 * Subclass of VolumeInfo that passes null to its superclass constructor.
 */
package apprate;

import volume.VolumeInfo;

public class AppRateDialogHost extends VolumeInfo
{
    public AppRateDialogHost()
    {
        super(null);
    }
}
