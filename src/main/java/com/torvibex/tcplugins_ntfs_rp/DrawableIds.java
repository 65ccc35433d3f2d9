/*
 * Collects R.drawable entries as static int fields under local names, then adds literal fields a
 * to r that do not follow R. Bare and fully qualified R references resolve to the same class in
 * this package.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class DrawableIds {
  public static int referralBanner = com.torvibex.tcplugins_ntfs_rp.R.drawable.referral_banner;
  /**
   * notificationIcon and smallIcon are both assigned ic_plugin_notification, so they start with
   * the same value.
   */
  public static int notificationIcon = com.torvibex.tcplugins_ntfs_rp.R.drawable.ic_plugin_notification;
  public static int defaultIcon = R.drawable.default_icon;
  public static int exfatIcon = R.drawable.exfat_icon;
  public static int extfsIcon = R.drawable.extfs_icon;
  public static int fatIcon = R.drawable.fat_icon;
  public static int hfsIcon = R.drawable.hfs_icon;
  public static int ntfsIcon = R.drawable.ntfs_icon;
  public static int ratePromptIcon = R.drawable.rate_prompt_icon;
  public static int statusIcon = R.drawable.status_icon;
  public static int okButtonBackground = R.drawable.ok_button_background;
  public static int okButtonActiveBackground = R.drawable.ok_button_active_background;
  public static int noButtonBackground = R.drawable.no_button_background;
  public static int startup_image = R.drawable.startup_image;
  /**
   * The read and unread news backgrounds are separate resources, each with its own field.
   */
  public static int news_read_background = com.torvibex.tcplugins_ntfs_rp.R.drawable.news_read_background;
  public static int news_unread_background = com.torvibex.tcplugins_ntfs_rp.R.drawable.news_unread_background;
  public static int smallIcon = com.torvibex.tcplugins_ntfs_rp.R.drawable.ic_plugin_notification;
  public static int item_2_icon = R.drawable.item_2_icon;

  /**
   * The eighteen fields a to r are assigned literals rather than R values, so regenerating R
   * leaves them unchanged.
   */
  public static int a = 2131230869;
  public static int b = 2131230870;
  public static int c = 2131230871;
  public static int d = 2131230876;
  public static int e = 2131230895;
  public static int f = 2131230905;
  public static int g = 2131230906;
  public static int h = 2131230907;
  public static int i = 2131230909;
  public static int j = 2131230973;
  public static int k = 2131230995;
  public static int l = 2131231010;
  public static int m = 2131231011;
  public static int n = 2131231026;
  public static int o = 2131231027;
  public static int p = 2131231030;
  public static int q = 2131231033;
  public static int r = 2131231058;
}
