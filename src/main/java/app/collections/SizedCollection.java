package app.collections;

import markers.MappedMarker;

import java.util.AbstractCollection;
import java.util.Collection;

public abstract class SizedCollection<E> extends AbstractCollection<E> implements Collection<E>, MappedMarker {
   protected SizedCollection() {
   }

   public abstract int computeSize();

   @Override
   public final int size() {
      return this.computeSize();
   }
}
