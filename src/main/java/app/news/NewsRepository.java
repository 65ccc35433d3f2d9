/*
 * Front for the news screens: counts, positional and id lookups, and read/notified updates run
 * against the local database, and checkUnreadAsync triggers a network fetch through NewsManager in
 * the background. Database errors are reported to analytics and turned into 0, null or false
 * rather than thrown. Lookups open a fresh cursor each call and close it before returning, so
 * returned records are detached snapshots.
 */
package app.news;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import analytics.AnalyticsBuilder;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NewsRepository {

	private final NewsDatabaseHelper database;
	private final NewsManager manager;
	/**
	 * One background thread per repository, so repeated checks run one at a time in order.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();

	public NewsRepository(Context context) {
		database = new NewsDatabaseHelper(context);
		manager = new NewsManager(context);
	}

	public int countUnread() {
		try {
			return database.countUnreadNews();
		} catch (SQLiteException e) {
			new AnalyticsBuilder().build(null).logException(e);
			return 0;
		}
	}

	public int countAll() {
		try {
			return database.countAllNews();
		} catch (SQLiteException e) {
			new AnalyticsBuilder().build(null).logException(e);
			return 0;
		}
	}

	public NewsItem getItem(int position) {
		return loadItem(position);
	}

	public NewsAdapter createAdapter(Context context) {
		return new NewsCursorAdapter(context, database);
	}

	public void markAllRead() {
		database.markAllRead();
	}

	public NewsItem findItem(int id) {
		return findFirstItem(id);
	}

	/**
	 * Writes only when the record exists and is not yet notified. The result is true only if the
	 * update changed at least one row.
	 */
	public boolean markNotified(int id) {
		try {
			NewsRecord item = findFirstItem(id);
			if (item != null && !item.isNotified()) {
				item.setNotified(true);
				return database.updateStatus(item) != 0;
			}
		} catch (SQLiteException e) {
			new AnalyticsBuilder().build(null).logException(e);
		}
		return false;
	}

	public boolean markRead(int id) {
		try {
			NewsRecord item = findFirstItem(id);
			if (item != null && !item.isRead()) {
				item.setRead(true);
				// Reading implies notification, so a read item never triggers its notification
				// again.
				item.setNotified(true);
				return database.updateStatus(item) != 0;
			}
		} catch (SQLiteException e) {
			new AnalyticsBuilder().build(null).logException(e);
		}
		return false;
	}

	/**
	 * The result is true when the fetch returned any news, not when unread items exist. The
	 * listener runs on the main thread through onPostExecute.
	 */
	public void checkUnreadAsync(final ContextWrapper wrapper, final ResultListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				NewsManager manager = NewsRepository.this.manager;
				List<NewsBundle> news = manager.getNews(wrapper);
				return !news.isEmpty();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				listener.onResult(result != null && result);
			}
		}.executeOnExecutor(executor);
	}

	/**
	 * The position follows getAllNews order. A negative index or one past the end throws
	 * IllegalArgumentException, and the cursor is still closed.
	 */
	private NewsRecord loadItem(int location) {
		Cursor cursor = null;
		try {
			if (location < 0) {
				throw new IllegalArgumentException("Negative index not supported");
			}
			cursor = database.getAllNews();
			if (location >= cursor.getCount()) {
				throw new IllegalArgumentException("Index out of bounds: length=" + cursor.getCount() + ";"
						+ " index=" + location);
			}
			cursor.moveToPosition(location);
			return NewsRecord.fromCursor(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private NewsRecord findFirstItem(int id) {
		Cursor cursor = null;
		try {
			cursor = database.getNewsById(id);
			return cursor.moveToFirst() ? NewsRecord.fromCursor(cursor) : null;
		} catch (Exception e) {
			new AnalyticsBuilder().build(null).logException(e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
