/*
 * An abstract collection whose size comes from the subclass. The final size() always delegates to
 * computeSize, so the size is recomputed on each call.
 */
package app.collections;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.AbstractCollection;
import java.util.Collection;

public abstract class SizedCollection<E> extends AbstractCollection<E> implements Collection<E>, KMappedMarker {
   protected SizedCollection() {
   }

   public abstract int computeSize();

   @Override
   public final int size() {
      return this.computeSize();
   }
}
