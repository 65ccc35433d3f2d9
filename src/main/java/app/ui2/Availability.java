/*
 * Declares one boolean query telling callers whether something is available.
 */
package app.ui2;

public interface Availability {
    boolean isAvailable();
}
