/*
 * Supplies a collection of Item values through one getter.
 */
package items;

import java.util.Collection;

public interface ItemSource {
    Collection<Item> getItems();
}
