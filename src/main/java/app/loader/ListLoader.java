/*
 * Base for AsyncTaskLoader subclasses that want a single override point for result delivery.
 */
package app.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that computes its value in loadInBackground. Every result, loaded or handed over
 * directly, goes through deliverValue, so subclasses see each one there.
 */
public abstract class ListLoader<T> extends AsyncTaskLoader<T> {

    public ListLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        // Routing through deliverValue lets a subclass override it to inspect or keep the result
        // before the base class delivers it.
        deliverValue(data);
    }

    public void deliverValue(T value) {
        super.deliverResult(value);
    }
}
