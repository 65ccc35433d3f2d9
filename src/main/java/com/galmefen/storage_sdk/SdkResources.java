/*
 * Groups the R ids for the documents root's name, title, summary and icon array under two nested
 * holders; the outer class cannot be instantiated.
 */
package com.galmefen.storage_sdk;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * Resources of the documents provider's root.
 */
final class SdkResources {

    private SdkResources() {
    }

    static final class NotificationStrings {
        static int rootName = R.string.documentsRootName;
        static int rootTitle = R.string.documentsRootTitle;
        static int rootSummary = R.string.documentsRootSummary;
    }

    static final class IconArrays {
        static int rootIcon = R.array.documentsRootIcon;
    }
}
