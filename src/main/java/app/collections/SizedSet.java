package app.collections;

import markers.MappedMarker;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SizedSet<E> extends AbstractSet<E> implements Set<E>, MappedMarker {
   protected SizedSet() {
   }

   public abstract int computeSize();

   @Override
   public final int size() {
      return this.computeSize();
   }
}
