/*
 * Shortens stack traces longer than maxDepth by running the filters in order until one brings the
 * trace within maxDepth. Anything still too long goes to a StackTraceTrimmer, and traces already
 * short enough come back untouched.
 */
package stacktrace;

public class StackTraceFilterChain implements StackTraceFilter {

  private final int maxDepth;
  private final StackTraceFilter[] filters;
  private final StackTraceTrimmer trimmer;

  public StackTraceFilterChain(int maxDepth, StackTraceFilter... filters) {
    this.maxDepth = maxDepth;
    this.filters = filters;
    this.trimmer = new StackTraceTrimmer(maxDepth);
  }

  @Override public StackTraceElement[] filter(StackTraceElement[] stackTrace) {
    if (stackTrace.length <= maxDepth) {
      return stackTrace;
    }

    StackTraceElement[] current = stackTrace;

    for (StackTraceFilter filter : filters) {
      // With maxDepth 5, a 12-element trace that the first filter cuts to 4 skips the remaining
      // filters and the trimmer.
      if (current.length <= maxDepth) {
        break;
      }

      current = filter.filter(current);
    }

    if (current.length > maxDepth) {
      return trimmer.filter(current);
    }

    return current;
  }
}
