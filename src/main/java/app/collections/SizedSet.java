/*
 * An abstract set whose final size() returns whatever the subclass's computeSize reports on each
 * call.
 */
package app.collections;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SizedSet<E> extends AbstractSet<E> implements Set<E>, KMappedMarker {
   protected SizedSet() {
   }

   public abstract int computeSize();

   @Override
   public final int size() {
      return this.computeSize();
   }
}
