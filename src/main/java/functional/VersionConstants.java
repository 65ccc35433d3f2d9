/*
 * Singleton holder whose factory builds the default version 1.9.10 for Version.DEFAULT_VERSION.
 */
package functional;

final class VersionConstants {

  private VersionConstants() {}

  public static final VersionConstants INSTANCE = new VersionConstants();

  public static final Version createDefaultVersion() {
    return new Version(1, 9, 10);
  }
}
