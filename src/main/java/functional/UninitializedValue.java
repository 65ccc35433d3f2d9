/*
 * Singleton marker: the private constructor makes INSTANCE the only instance.
 */
package functional;

/**
 * The value a SynchronizedLazy holds until its initializer has run.
 */
final class UninitializedValue {

  static final UninitializedValue INSTANCE = new UninitializedValue();

  private UninitializedValue() {}
}
