/*
 * Each field holds a resource id, not the boolean itself; the value is read with
 * Resources.getBoolean, so it can differ by configuration.
 */
package res;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * Boolean resources of the storage SDK: which file operations it offers.
 */
public final class BoolRes {
    public static int supportDelete = R.bool.supportDelete;
    public static int supportRename = R.bool.supportRename;
    public static int supportCopy = R.bool.supportCopy;
    public static int supportMove = R.bool.supportMove;
    public static int supportRemove = R.bool.supportRemove;
    public static int supportCreateDocument = R.bool.supportCreateDocument;
    public static int supportReadDocument = R.bool.supportReadDocument;
    public static int supportWriteDocument = R.bool.supportWriteDocument;
}
