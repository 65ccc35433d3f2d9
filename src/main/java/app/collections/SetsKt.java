/*
 * Builds insertion-ordered sets from arrays and narrows read-only sets by size. SetsFacade extends
 * this class through SetsFacadeBase, so calls made through SetsFacade reach these same static
 * methods.
 */
package app.collections;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashSet;
import java.util.Set;

class SetsKt extends SetBuildersKt {
   public static <T> Set<T> emptySet() {
      return (Set<T>) kotlin.collections.EmptySet.INSTANCE;
   }

   public static <T> Set<T> toLinkedSet(T... src) {
      Intrinsics.checkNotNullParameter(src, "elements");
      // Elements are copied in array order into a LinkedHashSet presized through mapCapacity. A
      // repeated element keeps the position of its first occurrence.
      return (Set<T>) kotlin.collections.ArraysKt.toCollection(src, new LinkedHashSet<T>(CollectionsFacade.mapCapacity(src.length)));
   }

   public static final <T> Set<T> optimizeReadOnlySet(Set<? extends T> set) {
      Intrinsics.checkNotNullParameter(set, "<this>");
      Set it;
      // Size 0 returns the shared empty set, and size 1 returns a singleton of the only element.
      // Any larger set is returned as passed.
      switch (set.size()) {
         case 0:
            it = SetsFacade.emptySet();
            return (Set<T>)it;
         case 1:
            it = SetsFacade.singletonSet(set.iterator().next());
            return (Set<T>)it;
      }
      return (Set<T>)set;
   }
}
