/*
 * Closeable list adapter; close() drops IOException, so callers need no try/catch.
 */
package app.news;

import android.widget.ListAdapter;

import java.io.Closeable;

public interface NewsAdapter extends ListAdapter, Closeable {
	@Override
	void close();
}
