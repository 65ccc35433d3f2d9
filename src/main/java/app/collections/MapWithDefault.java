/*
 * A Map with its own lookup, which MapsKt.getValue calls in place of its missing-key check.
 */
package app.collections;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Map;

interface MapWithDefault<K, V> extends Map<K, V>, KMappedMarker {
   V getOrImplicitDefault(K key);
}
