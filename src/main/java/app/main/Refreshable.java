/*
 * Contract for objects that can be told to refresh themselves.
 */
package app.main;

public interface Refreshable {
    void refresh();
}
