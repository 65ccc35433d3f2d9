/*
 * Exposes R.plurals entries as static int fields under local names, followed by three fields that
 * hold fixed numeric literals instead of R references.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class AnimIds {
  public static int volume_count = com.torvibex.tcplugins_ntfs_rp.R.plurals.volume_count;
  public static int days = R.plurals.days;
  public static int hours = R.plurals.hours;
  public static int minutes = R.plurals.minutes;

  public static int a = 2131755008;
  public static int b = 2131755009;
  public static int c = 2131755010;
}
