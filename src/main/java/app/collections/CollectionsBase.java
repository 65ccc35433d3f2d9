/*
 * Holds sizing helpers for the collections facade, backed by the Kotlin standard library.
 */
package app.collections;

/** Базовая часть фасада коллекций */
class CollectionsBase {

   /**
    * Capacity of a hash map or set that holds expectedSize elements without rehashing.
    */
   public static int mapCapacity(int expectedSize) {
      return kotlin.collections.MapsKt.mapCapacity(expectedSize);
   }
}
