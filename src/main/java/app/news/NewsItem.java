/*
 * Read-only view of a news item: id, title and body.
 */
package app.news;

public interface NewsItem {
	int getId();

	String getTitle();

	String getBody();
}
