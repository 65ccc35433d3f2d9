package app.noop;

/**
 * Callback type that EmptyHandle's constructor takes and ignores.
 */
public interface Callback {
}
