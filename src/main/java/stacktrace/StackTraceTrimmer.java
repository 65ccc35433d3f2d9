/*
 * Caps a stack trace at a fixed number of leading frames and leaves shorter traces alone.
 */
package stacktrace;

import java.util.Arrays;

/**
 * Cuts a trace longer than maxDepth down to its first maxDepth frames.
 */
public class StackTraceTrimmer implements StackTraceFilter {

  private final int maxDepth;

  public StackTraceTrimmer(int maxDepth) {
    this.maxDepth = maxDepth;
  }

  @Override public StackTraceElement[] filter(StackTraceElement[] stackTrace) {
    // A trace that already fits comes back as the same array, with no copy; this includes one of
    // exactly maxDepth frames. With maxDepth 3 and a 5-frame trace, frames 0 to 2 are kept.
    if (stackTrace.length <= maxDepth) {
      return stackTrace;
    }

    return Arrays.copyOf(stackTrace, maxDepth);
  }
}
