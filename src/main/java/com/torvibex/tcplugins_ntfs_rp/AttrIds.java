/*
 * Re-exports two R.array entries under new names, plus two fixed numeric literal fields.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class AttrIds {
  public static int CATEGORIES = R.array.bugCategories;
  public static int SEVERITIES = R.array.bugSeverities;

  public static int a = 2130903041;
  public static int b = 2130903042;
}
