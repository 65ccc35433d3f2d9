package com.torvibex.tcplugins_ntfs_rp;

/**
 * Exposes two R.mipmap entries under local names, plus one fixed numeric literal.
 */
public final class MipmapIds {
  public static int launcherIcon = com.torvibex.tcplugins_ntfs_rp.R.mipmap.ic_launcher;
  public static int largeIcon = com.torvibex.tcplugins_ntfs_rp.R.mipmap.news_large_icon;

  public static int a = 2131689473;
}
