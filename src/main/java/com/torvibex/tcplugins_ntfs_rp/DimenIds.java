/*
 * Despite the class name, reads two R.bool entries, plus two fixed numeric literals.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class DimenIds {
  public static int showDebugLabelKey = R.bool.showDebugLabel;
  public static int largeScreen = R.bool.largeScreen;

  public static int a = 2131034119;
  public static int b = 2131034120;
}
