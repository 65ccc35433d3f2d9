/*
 * Creates Failure values and turns them back into thrown exceptions; throwOnFailure returns
 * normally for any value that is not a Failure.
 */
package functional;

public final class ResultKt {

  public static Object failureOf(Throwable exception) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
    return new Result.Failure(exception);
  }

  public static void throwOnFailure(Object receiver) {
    try {
      if (receiver instanceof Result.Failure) {
        throw ((Result.Failure) receiver).exception;
      }
    } catch (Throwable t) {
      // The catch routes the stored Throwable through rethrow, which lets even a checked exception
      // escape without a throws clause.
      throw rethrow(t);
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
