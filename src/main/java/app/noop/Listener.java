package app.noop;

/**
 * Input-data listener type that EmptyHandle.getInstance takes and ignores.
 */
public interface Listener {
}
