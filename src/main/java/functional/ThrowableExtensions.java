/*
 * Attaches one throwable as suppressed to another through Kotlin's platform implementations, and
 * skips the case where both are the same object.
 */
package functional;

class ThrowableExtensions {

  public static void addSuppressedException(Throwable receiver, Throwable exception) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(receiver, "<this>");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
    if (receiver != exception) {
      kotlin.internal.PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(receiver, exception);
    }
  }
}
