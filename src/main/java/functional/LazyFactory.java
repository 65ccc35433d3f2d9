package functional;

class LazyFactory {

  public static <T> Lazy<T> lazyOf(j5.a_2<? extends T> initializer) {
    k5.l_2.e(initializer, "initializer");
    // Mask 2 makes the lock null, so the lazy value synchronizes on itself.
    return new SynchronizedLazy<>(initializer, null, 2, null);
  }
}
