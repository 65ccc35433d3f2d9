/*
 * Lazy that holds its value from construction, so isInitialized is always true and toString prints
 * the value, showing null as "null".
 */
package functional;

import java.io.Serializable;

public final class InitializedLazy<T> implements Lazy<T>, Serializable {
  private final T value;

  public InitializedLazy(T value) {
    this.value = value;
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public T getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(getValue());
  }
}
