/*
 * Value supplier that reports whether its value has been computed yet.
 */
package functional;

public interface Lazy<T> {

  boolean isInitialized();

  T getValue();
}
