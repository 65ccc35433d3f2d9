/*
 * Static pairOf helper that builds a Pair2 from two values.
 */
package functional;

public final class PairKt {

  public static <A, B> Pair2<A, B> pairOf(A first, B second) {
    return new Pair2<>(first, second);
  }
}
