package com.torvibex.tcplugins_ntfs_rp;

/**
 * Static and not final, so the value is read at run time, not copied into callers.
 */
public final class MipmapIds {

  public static int a = 2131689473;
}
