/*
 * Creates and finishes sets through Kotlin's SetBuilder, and wraps a single element in
 * Collections.singleton.
 */
package app.collections;

import kotlin.collections.builders.SetBuilder;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.Set;

class SetBuildersKt {
   public static <E> Set<E> build(Set<E> builder) {
      Intrinsics.checkNotNullParameter(builder, "builder");
      // The cast requires a SetBuilder, such as one returned by createSetBuilder. Any other Set
      // implementation fails here with ClassCastException.
      return (Set<E>) ((SetBuilder)builder).build();
   }

   public static <E> Set<E> createSetBuilder() {
      return (Set<E>) (new SetBuilder<E>());
   }

   public static <E> Set<E> createSetBuilderWithCapacity(int size) {
      return (Set<E>) (new SetBuilder<E>(size));
   }

   public static <T> Set<T> singletonSet(T element) {
      Set<T> tSet = Collections.singleton(element);
      // Collections.singleton returns a new set, so this check always passes.
      Intrinsics.checkNotNullExpressionValue(tSet, "singleton(element)");
      return tSet;
   }
}
