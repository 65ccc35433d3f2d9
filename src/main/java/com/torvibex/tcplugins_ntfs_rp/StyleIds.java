/*
 * Despite the name, reads two R.xml preference entries, plus three fixed numeric literals.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class StyleIds {
  public static int settings_preferences = R.xml.settings_preferences;
  public static int preferences = R.xml.preferences;

  public static int a = 2132148227;
  public static int b = 2132148228;
  public static int c = 2132148234;
}
