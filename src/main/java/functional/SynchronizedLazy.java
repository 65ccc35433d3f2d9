/*
 * Thread-safe Lazy using double-checked locking on a volatile field that starts as a sentinel. The
 * first successful getValue stores the initializer's result and drops the initializer. Serializing
 * swaps the object for an InitializedLazy, which forces the value first.
 */
package functional;

import java.io.Serializable;

final class SynchronizedLazy<T> implements Lazy<T>, Serializable {

  private kotlin.jvm.functions.Function0<? extends T> initializer;
  private volatile Object value;
  private final Object lock;

  public SynchronizedLazy(kotlin.jvm.functions.Function0<? extends T> initializer, Object lock) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");

    this.initializer = initializer;
    this.value = UninitializedValue.INSTANCE;
    this.lock = lock == null ? this : lock;
  }

  public SynchronizedLazy(kotlin.jvm.functions.Function0 initializer, Object lock, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
    this(initializer, (mask & 2) != 0 ? null : lock);
  }

  private Object writeReplace() {
    return new InitializedLazy<>(getValue());
  }

  public boolean isInitialized() {
    return value != UninitializedValue.INSTANCE;
  }

  @Override
  public T getValue() {
    final T _v1;

    // Once the value is set, reads take this path without locking; volatile makes the stored value
    // visible to other threads.
    if (value != UninitializedValue.INSTANCE) {
      //noinspection unchecked
      _v1 = (T) value;
      return _v1;
    } else {
      synchronized (lock) {
        final T _v2;

        // Rechecks under the lock because another thread may have set the value while this one
        // waited.
        if (value != UninitializedValue.INSTANCE) {
          //noinspection unchecked
          _v2 = (T) value;
        } else {
          final kotlin.jvm.functions.Function0<? extends T> typedValue = initializer;
          kotlin.jvm.internal.Intrinsics.checkNotNull(typedValue);
          value = typedValue.invoke();
          _v2 = (T) value;
          // Cleared only after value is set, so initializer is non-null while value is still the
          // sentinel; if invoke throws, both stay as they were and a later call retries.
          initializer = null;
        }

        return _v2;
      }
    }
  }

  @Override
  public String toString() {
    return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
  }
}
