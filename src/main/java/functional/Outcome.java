/*
 * Generic marker interface with no methods, parameterized by a result type.
 */
package functional;

public interface Outcome<R> {}
