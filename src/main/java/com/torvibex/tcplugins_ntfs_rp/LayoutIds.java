/*
 * Gives R.layout entries static int names for dialogs, list rows, news, options and test screens,
 * then lists fields with fixed numeric literals. Most names copy the resource name, but some
 * rename it: trialDialog reads trial_dialog, NEWS_LIST reads news_list and BUG_REPORT reads
 * bug_report. The R fields are read when the class initialises, while the literal fields stay
 * unchanged when R is regenerated.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class LayoutIds {
  /**
   * Trial, full-pack and purchase layouts come first; each item_ field reads the item_ resource of
   * the same name.
   */
  public static int trialDialog = com.torvibex.tcplugins_ntfs_rp.R.layout.trial_dialog;
  public static int dialog_full_pack = com.torvibex.tcplugins_ntfs_rp.R.layout.dialog_full_pack;
  public static int fragment_purchase = com.torvibex.tcplugins_ntfs_rp.R.layout.fragment_purchase;
  public static int info_dialog = com.torvibex.tcplugins_ntfs_rp.R.layout.info_dialog;
  public static int item_action = com.torvibex.tcplugins_ntfs_rp.R.layout.item_action;
  public static int item_full_pack = com.torvibex.tcplugins_ntfs_rp.R.layout.item_full_pack;
  public static int item_separator = com.torvibex.tcplugins_ntfs_rp.R.layout.item_separator;
  public static int item_trial_info = com.torvibex.tcplugins_ntfs_rp.R.layout.item_trial_info;
  public static int item_trial_status = com.torvibex.tcplugins_ntfs_rp.R.layout.item_trial_status;
  public static int item_type_label = com.torvibex.tcplugins_ntfs_rp.R.layout.item_type_label;
  /**
   * Volume list screen and its row, with separate layouts for a normal and a blank footer row.
   */
  public static int volumesFragment = R.layout.volumes_fragment;
  public static int volumeItem = R.layout.volume_item;
  public static int footerItem = R.layout.footer_item;
  public static int blankFooterItem = R.layout.blank_footer_item;
  /**
   * NEWS_LIST has the same name as MenuIds.NEWS_LIST, but it reads R.layout.news_list, which is a
   * different resource type from the menu entry.
   */
  public static int NEWS_LIST = com.torvibex.tcplugins_ntfs_rp.R.layout.news_list;
  public static int NEWS_DETAIL = com.torvibex.tcplugins_ntfs_rp.R.layout.news_detail;
  public static int news_item = com.torvibex.tcplugins_ntfs_rp.R.layout.news_item;
  public static int newsAgreementLayout = com.torvibex.tcplugins_ntfs_rp.R.layout.news_agreement_layout;
  public static int newsContentLayout = com.torvibex.tcplugins_ntfs_rp.R.layout.news_content_layout;
  public static int aboutLayout = R.layout.about_layout;
  public static int baseInfoLayout = R.layout.base_info_layout;
  public static int exitConfirmLayout = R.layout.exit_confirm_layout;
  /**
   * Bug report layout, listed next to two spinner row layouts.
   */
  public static int BUG_REPORT = R.layout.bug_report;
  public static int HINT_SPINNER_ITEM = R.layout.hint_spinner_item;
  public static int SPINNER_DROPDOWN_ITEM = R.layout.spinner_dropdown_item;
  /**
   * Options screen, its rows and its radio button rows.
   */
  public static int options_fragment = R.layout.options_fragment;
  public static int option_item = R.layout.option_item;
  public static int option_radio_button = R.layout.option_radio_button;
  public static int dialog_message = R.layout.dialog_message;
  public static int baseAgreementLayout = R.layout.base_agreement_layout;
  /**
   * Test mode settings, volume selection and file picker row layouts.
   */
  public static int activity_test_mode_settings_layout = R.layout.activity_test_mode_settings_layout;
  public static int activity_select_volume_layout = R.layout.activity_select_volume_layout;
  public static int file_picker_item_layout = R.layout.file_picker_item_layout;

  /**
   * The literal fields run from a to z and continue with upper-case A to J, 36 in all. Java names
   * are case-sensitive, so a and A are separate fields.
   */
  public static int a = 2131558428;
  public static int b = 2131558429;
  public static int c = 2131558430;
  public static int d = 2131558431;
  public static int e = 2131558432;
  public static int f = 2131558433;
  public static int g = 2131558458;
  public static int h = 2131558459;
  public static int i = 2131558460;
  public static int j = 2131558461;
  public static int k = 2131558462;
  public static int l = 2131558463;
  public static int m = 2131558467;
  public static int n = 2131558470;
  public static int o = 2131558471;
  public static int p = 2131558472;
  public static int q = 2131558473;
  public static int r = 2131558475;
  public static int s = 2131558476;
  public static int t = 2131558540;
  public static int u = 2131558545;
  public static int v = 2131558546;
  public static int w = 2131558592;
  public static int x = 2131558608;
  public static int y = 2131558626;
  public static int z = 2131558627;
  public static int A = 2131558628;
  public static int B = 2131558629;
  public static int C = 2131558630;
  public static int D = 2131558631;
  public static int E = 2131558632;
  public static int F = 2131558655;
  public static int G = 2131558656;
  public static int H = 2131558658;
  public static int I = 2131558659;
  public static int J = 2131558660;
}
