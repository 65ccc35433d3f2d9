/*
 * Models a result without wrapping success: a success is the raw value itself and a failure is a
 * Failure holding a non-null Throwable. The static helpers take that plain Object and tell the two
 * apart by instanceof, so a success value that is itself a Failure reads as a failure.
 */
package functional;

import java.io.Serializable;

public final class Result<T> implements Serializable {

  public static final Companion Companion2 = new Companion();

  public static final class Companion {
    private Companion() {}
  }

  public static <T> Object successOf(Object value) {
    return value;
  }

  public static final Throwable exceptionOrNull(Object thisRef) {
    return thisRef instanceof Failure ? ((Failure) thisRef).exception : null;
  }

  public static final boolean isFailure(Object thisRef) {
    return thisRef instanceof Failure;
  }

  public static final class Failure implements Serializable {

    public final Throwable exception;

    public Failure(Throwable exception) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
      this.exception = exception;
    }

    @Override public boolean equals(Object other) {
      // Two failures are equal when their exceptions are equal under Throwable.equals.
      return other instanceof Failure && kotlin.jvm.internal.Intrinsics.areEqual(exception, ((Failure) other).exception);
    }

    @Override public int hashCode() {
      return exception.hashCode();
    }

    @Override public String toString() {
      return "Failure(" + exception + ')';
    }
  }
}
