/*
 * Declares where a trial catalog gets its on-device item storage.
 */
package catalog;

import store.ItemStorage;

import java.io.Serializable;

/** Catalog of trial items kept on this device. */
public interface ItemCatalog {

    /**
     * Entity is the serialized form kept on the device, and Item is the form handed out.
     */
    interface Source<Entity extends Serializable, Item> {
        /** Storage of the items on this device. */
        ItemStorage<Entity, Item> createStore();
    }
}
