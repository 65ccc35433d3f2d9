/*
 * Set-like contract for Item values: bulk add, first element, emptiness test.
 */
package items;

import java.util.Collection;

public interface ItemSet {
    boolean addAll(Collection<? extends Item> collection);

    Item first();

    boolean isEmpty();
}
