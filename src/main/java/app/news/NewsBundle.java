/*
 * Holds one news item in several languages, keyed by lower-cased locale, along with the item's
 * date and version. getEntry picks the text to show for a language.
 */
package app.news;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NewsBundle {
	private Map<String, LocalizedEntry> entries
			= new HashMap<String, LocalizedEntry>();
	private Date date;
	private int version;
	private final Locale defaultLocale = Locale.ENGLISH;

	void addEntry(LocalizedEntry entry) {
		// The key is the entry's locale, and getEntry looks entries up by language code, so the
		// locale must carry that code. A second entry with the same locale replaces the first.
		entries.put(LocalizedEntry.localeOf(entry).toLowerCase(Locale.ENGLISH), entry);
	}

	Collection<String> getKeys() {
		return entries.keySet();
	}

	Date getDate() {
		return date;
	}

	int getVersion() {
		return version;
	}

	/**
	 * Lookup falls back in three steps: the requested code lower-cased, then English ("en"), then
	 * whichever entry the HashMap yields first. It returns null only when the bundle has no
	 * entries.
	 */
	LocalizedEntry getEntry(String locale) {
		LocalizedEntry entry;
		entry = entries.get(locale.toLowerCase(Locale.ENGLISH));

		if (entry == null) {
			entry = entries.get(defaultLocale.getLanguage());
		}

		if (entry == null && !entries.isEmpty()) {
			entry = entries.values().iterator().next();
		}

		return entry;
	}

	void setDate(Date date) {
		this.date = date;
	}

	void setVersion(int version) {
		this.version = version;
	}


	static class LocalizedEntry {
		/**
		 * Every text field starts as an empty string, so a field the parser never sets reads as ""
		 * rather than null.
		 */
		private String language = "";
		private String locale = "";
		private String title = "";
		private String body = "";

		static String localeOf(LocalizedEntry entry) {
			return entry.locale;
		}

		String getBody() {
			return body;
		}

		String getLanguage() {
			return language;
		}

		String getLocale() {
			return locale;
		}

		String getTitle() {
			return title;
		}

		void setBody(String body) {
			this.body = body;
		}

		void setLanguage(String language) {
			this.language = language;
		}

		void setLocale(String locale) {
			this.locale = locale;
		}

		void setTitle(String title) {
			this.title = title;
		}
	}
}
