/*
 * Base for plain Loaders with no background work; deliverValue only forwards to deliverResult,
 * which Loader expects on the main thread.
 */
package app.loader;

import android.content.Context;

import androidx.loader.content.Loader;

/**
 * A loader whose subclass produces the value itself (from callbacks, caches or listeners) and hands
 * it over with deliverValue.
 */
public class ValueLoader<T> extends Loader<T> {

    public ValueLoader(Context context) {
        super(context);
    }

    public void deliverValue(T value) {
        deliverResult(value);
    }
}
