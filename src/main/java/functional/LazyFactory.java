/*
 * Builds a thread-safe Lazy from a non-null initializer; mask 2 drops the lock argument, so the
 * lazy locks on itself.
 */
package functional;

class LazyFactory {

  public static <T> Lazy<T> lazyOf(kotlin.jvm.functions.Function0<? extends T> initializer) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
    return new SynchronizedLazy<>(initializer, null, 2, null);
  }
}
