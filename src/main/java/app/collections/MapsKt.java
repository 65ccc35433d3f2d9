/*
 * Looks up a key and fails when the key is absent. When the map is a MapWithDefault,
 * getOrImplicitDefault answers the lookup instead.
 */
package app.collections;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;
import java.util.NoSuchElementException;

class MapsKt {
   public static final <K, V> V getValue(Map<K, ? extends V> map, K key) {
      Intrinsics.checkNotNullParameter(map, "<this>");
      if (map instanceof MapWithDefault) {
         return (V) ((MapWithDefault)map).getOrImplicitDefault(key);
      } else {
         Object answer = map.get(key);
         // A null from get is ambiguous, so containsKey decides: a key mapped to null returns
         // null, and an absent key throws.
         if (answer == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
         }
         return (V) answer;
      }
   }
}
