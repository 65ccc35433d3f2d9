package functional;

class ThrowableExtensions {

  public static void addSuppressedException(Throwable receiver, Throwable exception) {
    k5.l_2.e(receiver, "<this>");
    k5.l_2.e(exception, "exception");
    // Skips self-suppression, which Throwable rejects.
    if (receiver != exception) {
      e5.b_2.a.a(receiver, exception);
    }
  }
}
