package app.collections;

import markers.MappedMarker;

import java.util.Map;

interface MapWithDefault<K, V> extends Map<K, V>, MappedMarker {
   /**
    * MapsKt.getValue calls this in place of throwing for a missing key.
    */
   V getOrImplicitDefault(K key);
}
