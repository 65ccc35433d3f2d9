/*
 * Closeable that does nothing: getInstance ignores its arguments and always returns the same
 * instance, and close() has no effect.
 */
package app.noop;

import java.io.Closeable;

public final class EmptyHandle implements Closeable {

	private final static EmptyHandle INSTANCE = new EmptyHandle(false, null);

	private EmptyHandle(boolean persistent, Callback callback) {
	}

	public static EmptyHandle getInstance(boolean withProgress, Listener inputDataListener) {
		return INSTANCE;
	}

	@Override
	public final void close() {
	}
}
