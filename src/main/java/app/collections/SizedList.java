/*
 * An abstract list that routes size() to computeSize and remove(int) to removeAt. Both overrides
 * are final, so subclasses can change these two behaviours only through the abstract methods.
 */
package app.collections;

import kotlin.jvm.internal.markers.KMutableList;

import java.util.AbstractList;
import java.util.List;

public abstract class SizedList<E> extends AbstractList<E> implements List<E>, KMutableList {
   protected SizedList() {
   }

   public abstract int computeSize();

   public abstract E removeAt(int index);

   @Override
   public final E remove(int index) {
      return this.removeAt(index);
   }

   @Override
   public final int size() {
      return this.computeSize();
   }
}
