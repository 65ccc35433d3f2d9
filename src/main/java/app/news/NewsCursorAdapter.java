/*
 * Adapter that shows stored news rows from a database cursor and reloads that cursor whenever the
 * registered content observer reports an outside change. Rows become NewsRecord objects on demand
 * in getNewsAt, and a ViewHolder kept in each view's tag binds the date, title and read styling.
 * close() unregisters the observer and releases the cursor. After that, getCount is 0 and every
 * position yields no record.
 */
package app.news;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvibex.tcplugins_ntfs_rp.DrawableIds;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import java.util.Date;

class NewsCursorAdapter extends BaseAdapter implements NewsAdapter {

	private Cursor cursor;
	private final NewsDatabaseHelper database;

	private ContentObserver observer;
	private Context context;

	NewsCursorAdapter(Context context, NewsDatabaseHelper database) {
		this.database = database;
		this.cursor = database.getAllNews();
		this.context = context.getApplicationContext();
		// A no-argument Handler binds to the current thread's Looper, so the constructor must run
		// on a thread that has one, such as the main thread.
		this.observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Changes flagged as self-caused are ignored. Otherwise the old cursor is closed
				// before the fresh query replaces it, and the list is told to redraw.
				if (!selfChange) {
					cursor.close();
					cursor = NewsCursorAdapter.this.database.getAllNews();
					notifyDataSetChanged();
				}
			}
		};
		NewsDatabaseHelper.registerObserver(this.context, observer);
	}

	@Override
	public void close() {
		// A null context marks the adapter as closed, so a second close() does nothing.
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			resolver.unregisterContentObserver(observer);
			observer = null;
			context = null;
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return getNewsAt(position);
	}

	@Override
	public long getItemId(int position) {
		NewsRecord record = getNewsAt(position);
		// Returns 0 when the position has no row, for example after close().
		return record == null ? 0 : record.getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A recycled view already carries a ViewHolder in its tag from newView, so only fresh
		// views are inflated.
		if (convertView == null) {
			view = newView(parent.getContext(), parent);
		} else {
			view = convertView;
		}
		NewsRecord news = getNewsAt(position);
		bindView(view, parent.getContext(), news);
		return view;
	}

	private void bindView(View view, Context context, NewsRecord notification) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.bind(context, notification);
	}

	private NewsRecord getNewsAt(int position) {
		if (cursor != null && cursor.moveToPosition(position)) {
			return NewsRecord.fromCursor(cursor);
		} else {
			return null;
		}
	}

	private View newView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context)
				.inflate(LayoutIds.news_item, parent, false);
		ViewHolder holder = new ViewHolder(view);
		view.setTag(holder);
		return view;
	}

	/**
	 * Keeps the title's original typeface, so switching between bold and normal always starts from
	 * the same base style instead of compounding.
	 */
	private static class ViewHolder {
		TextView dateView;
		Typeface typeface;
		TextView titleView;
		View view;

		ViewHolder(View view) {
			this.view = view;
			dateView = view.findViewById(ViewIds.news_date);
			titleView = view.findViewById(ViewIds.news_title);
			typeface = titleView.getTypeface();
		}

		void bind(Context context, NewsRecord notification) {
			// With no record, the view keeps whatever it showed before.
			if (notification == null) {
				return;
			}

			java.text.DateFormat formatter = DateFormat.getDateFormat(context);
			// The record's date is epoch milliseconds, formatted with the user's date settings.
			String date = formatter.format(new Date(notification.getDate()));
			dateView.setText(date);
			titleView.setText(notification.getTitle());

			// Read rows get the read background and normal text; unread rows get the unread
			// background and bold date and title.
			if (notification.isRead()) {
				view.setBackgroundResource(DrawableIds.news_read_background);
				dateView.setTypeface(typeface, Typeface.NORMAL);
				titleView.setTypeface(typeface, Typeface.NORMAL);
			} else {
				view.setBackgroundResource(DrawableIds.news_unread_background);
				dateView.setTypeface(typeface, Typeface.BOLD);
				titleView.setTypeface(typeface, Typeface.BOLD);
			}
		}
	}
}
