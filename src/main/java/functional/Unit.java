/*
 * Single instance, reached through INSTANCE, whose toString is "kotlin.Unit".
 */
package functional;

public final class Unit {

  private Unit() {}

  @Override public String toString() {
    return "kotlin.Unit";
  }

  public static final Unit INSTANCE = new Unit();
}
