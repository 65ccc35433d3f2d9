/*
 * Immutable, serializable pair of two nullable values, with value-based equality, a combined hash
 * and a "(first, second)" string form.
 */
package functional;

import java.io.Serializable;

public final class Pair2<A, B> implements Serializable {

  private final A first;
  private final B second;

  public Pair2(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public final A getFirst() {
    return first;
  }

  public final B getSecond() {
    return second;
  }

  /**
   * component1 and component2 mirror the getters so the pair can be taken apart by position.
   */
  public final A component1() {
    return first;
  }

  public final B component2() {
    return second;
  }

  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // The instanceof test ignores type arguments, so any two pairs with equal elements compare
    // equal.
    if (!(other instanceof Pair2)) {
      return false;
    }

    Pair2<?,?> that = (Pair2<?,?>) other;

    if (!kotlin.jvm.internal.Intrinsics.areEqual(first, that.first)) {
      return false;
    }

    if (!kotlin.jvm.internal.Intrinsics.areEqual(second, that.second)) {
      return false;
    }

    return true;
  }

  @Override public int hashCode() {
    // Null counts as 0; for ("a", null) the hash is 97 * 31 = 3007.
    return (first != null ? first.hashCode() : 0) * 31 + (second != null ? second.hashCode() : 0);
  }

  @Override public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
