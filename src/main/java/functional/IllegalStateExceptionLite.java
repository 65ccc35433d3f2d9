/*
 * Unchecked exception built with no message or with a given message.
 */
package functional;

public final class IllegalStateExceptionLite extends RuntimeException {

  public IllegalStateExceptionLite() {

  }

  public IllegalStateExceptionLite(String message) {
    super(message);
  }
}
