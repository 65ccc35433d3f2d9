/*
 * One stored news row: content fields fixed at load time, plus read and notified flags that
 * callers may change before writing them back. fromCursor reads the row at the cursor's current
 * position by column name. Equality and hash use only the id, so copies of the same row loaded at
 * different times compare equal.
 */
package app.news;

import android.database.Cursor;

import app.util.CursorHelper;

class NewsRecord implements NewsItem {

	private final String body;
	private final long date;
	private final int id;
	private final String locale;
	/**
	 * These two flags are the only mutable state; NewsRepository sets them and then persists them
	 * through updateStatus.
	 */
	private boolean notified;
	private boolean read;
	private final String title;


	private NewsRecord(int id, long date, String body, String title, String locale, boolean isRead,
					   boolean isNotified) {
		this.id = id;
		this.date = date;
		this.body = body;
		this.title = title;
		this.locale = locale;
		this.read = isRead;
		this.notified = isNotified;
	}

	@Override
	public String getBody() {
		return body;
	}

	public long getDate() {
		return date;
	}

	public boolean isNotified() {
		return notified;
	}

	public boolean isRead() {
		return this.read;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof NewsRecord)) return false;
		NewsRecord that = (NewsRecord) o;
		return id == that.id;
	}

	static NewsRecord fromCursor(Cursor cursor) {
		CursorHelper helper = new CursorHelper(cursor);
		int id = helper.getInt("id");
		long date = helper.getLong("date");
		String body = helper.getString("body");
		String title = helper.getString("title");
		String locale = helper.getString("locale");
		// Only a stored value of 1 counts as true, so 0 or any other value reads as false.
		boolean isRead = helper.getInt("is_read", 0) == 1;
		boolean isNotified = helper.getInt("is_notified", 0) == 1;
		return new NewsRecord(id, date, body, title, locale, isRead, isNotified);
	}

	@Override
	public int hashCode() {
		return id;
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		// The labels use field prefixes that differ from the field names, so anything matching
		// this text must use these labels.
		final StringBuilder sb = new StringBuilder("NewsItemDB{");
		sb.append("mId=").append(id);
		sb.append(", mDate=").append(date);
		sb.append(", mBody='").append(body).append('\'');
		sb.append(", mTitle='").append(title).append('\'');
		sb.append(", mLocale='").append(locale).append('\'');
		sb.append(", mIsRead=").append(read);
		sb.append(", mIsNotified=").append(notified);
		sb.append('}');
		return sb.toString();
	}
}
