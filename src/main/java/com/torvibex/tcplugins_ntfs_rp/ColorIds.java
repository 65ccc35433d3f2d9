/*
 * Maps R.color entries to static int fields, some under names that differ from the resource name,
 * followed by fields that hold fixed numeric literals. The named fields are assigned from R when
 * the class initialises, so they follow the generated values, while the literal fields stay the
 * same when R is regenerated. Fully qualified and bare R references name the same class, since the
 * file sits in R's package and imports nothing.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class ColorIds {
  public static int trial_active = com.torvibex.tcplugins_ntfs_rp.R.color.trial_active;
  public static int trial_ending = com.torvibex.tcplugins_ntfs_rp.R.color.trial_ending;
  public static int trial_expired = com.torvibex.tcplugins_ntfs_rp.R.color.trial_expired;
  public static int defaultBackground = R.color.defaultBackground;
  public static int exfatBackground = R.color.exfatBackground;
  public static int extfsBackground = R.color.extfsBackground;
  public static int fatBackground = R.color.fatBackground;
  public static int hfsBackground = R.color.hfsBackground;
  public static int ntfsBackground = R.color.ntfsBackground;
  public static int ratePromptBackground = R.color.ratePromptBackground;
  public static int ratePromptText = R.color.ratePromptText;
  public static int trialLinkColor = R.color.trialLinkColor;
  public static int upgradeLinkColor = R.color.upgradeLinkColor;
  public static int volumeTypeText = R.color.volumeTypeText;
  /**
   * REFRESH_COLOR_1 to REFRESH_COLOR_4 read news_refresh_color_1 to news_refresh_color_4 in the
   * same order, so the field name drops the news_ prefix.
   */
  public static int REFRESH_COLOR_1 = com.torvibex.tcplugins_ntfs_rp.R.color.news_refresh_color_1;
  public static int REFRESH_COLOR_2 = com.torvibex.tcplugins_ntfs_rp.R.color.news_refresh_color_2;
  public static int REFRESH_COLOR_3 = com.torvibex.tcplugins_ntfs_rp.R.color.news_refresh_color_3;
  public static int REFRESH_COLOR_4 = com.torvibex.tcplugins_ntfs_rp.R.color.news_refresh_color_4;
  /**
   * accent reads news_accent, not a resource named accent.
   */
  public static int accent = com.torvibex.tcplugins_ntfs_rp.R.color.news_accent;
  public static int COLOR_ERROR = R.color.COLOR_ERROR;
  public static int COLOR_FOCUSED = R.color.COLOR_FOCUSED;
  public static int COLOR_HINT = R.color.COLOR_HINT;

  /**
   * The lower-case fields a to v, twenty-two in all, are literals and read nothing from R.
   */
  public static int a = 2131099709;
  public static int b = 2131099804;
  public static int c = 2131099805;
  public static int d = 2131099808;
  public static int e = 2131099810;
  public static int f = 2131099811;
  public static int g = 2131099871;
  public static int h = 2131100190;
  public static int i = 2131100191;
  public static int j = 2131100192;
  public static int k = 2131100193;
  public static int l = 2131100194;
  public static int m = 2131100358;
  public static int n = 2131100359;
  public static int o = 2131100362;
  public static int p = 2131100376;
  public static int q = 2131100377;
  public static int r = 2131100400;
  public static int s = 2131100401;
  public static int t = 2131100404;
  public static int u = 2131100405;
  public static int v = 2131100406;
}
