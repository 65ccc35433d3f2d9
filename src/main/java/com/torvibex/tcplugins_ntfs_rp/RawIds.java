/*
 * Despite the name, reads two R.integer timeout entries, plus two fixed numeric literals.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class RawIds {
  public static int TIMEOUT_WITH_COMMUNICATOR = R.integer.TIMEOUT_WITH_COMMUNICATOR;
  public static int TIMEOUT_WITHOUT_COMMUNICATOR = R.integer.TIMEOUT_WITHOUT_COMMUNICATOR;

  public static int a = 2131427413;
  public static int b = 2131427414;
}
