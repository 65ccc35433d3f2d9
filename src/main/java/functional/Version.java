/*
 * Immutable major.minor.patch version packed into one int code, and that code alone drives
 * equality, hashing and ordering. Each component must lie in 0..255, or construction throws
 * IllegalArgumentException.
 */
package functional;

public final class Version implements Comparable<Version> {

  private final int major;
  private final int minor;
  private final int patch;
  private final int code;

  public Version(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.code = encode(major, minor, patch);
  }

  private int encode(int major, int minor, int patch) {
    if (!new kotlin.ranges.IntRange(0, 255).contains(major) ||
        !new kotlin.ranges.IntRange(0, 255).contains(minor) ||
        !new kotlin.ranges.IntRange(0, 255).contains(patch)) {

      throw new IllegalArgumentException("Version components are out of range: " +
          major + "." + minor + "." + patch);
    }

    // Each component takes 8 bits; 1.9.10 gives 65536 + 2304 + 10 = 67850.
    return (major << 16) + (minor << 8) + patch;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // A null or non-Version argument becomes null and compares unequal.
    Version version = other instanceof Version ? (Version) other : null;

    if (version == null) {
      return false;
    }

    return code == version.code;
  }

  @Override
  public int compareTo(Version other) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(other, "other");
    // Codes lie in 0..16777215, so the subtraction cannot overflow and its sign gives the order.
    return code - other.code;
  }

  @Override
  public int hashCode() {
    return code;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }

  public static final Companion Companion2 = new Companion();

  public static final class Companion {
    private Companion() {}
  }

  public static final Version DEFAULT_VERSION = VersionConstants.createDefaultVersion();
}
