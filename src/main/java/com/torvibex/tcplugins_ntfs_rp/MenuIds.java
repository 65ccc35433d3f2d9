/*
 * Holds the R.menu.news_list entry and one fixed numeric literal.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class MenuIds {
  public static int NEWS_LIST = com.torvibex.tcplugins_ntfs_rp.R.menu.news_list;

  public static int a = 2131623937;
}
