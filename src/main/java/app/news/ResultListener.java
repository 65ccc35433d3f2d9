/*
 * Callback that receives a single boolean outcome.
 */
package app.news;

public interface ResultListener {
    void onResult(boolean success);
}
