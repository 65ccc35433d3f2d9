/*
 * Contract for filters that hand back a shorter stack trace or the very array they were given.
 */
package stacktrace;

/**
 * Shortens a stack trace; returns the given array when there is nothing to take out.
 */
public interface StackTraceFilter {

  StackTraceElement[] filter(StackTraceElement[] stackTrace);
}
