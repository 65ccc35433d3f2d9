/*
 * Makes a sized set of map entries accept any object in contains and remove. Non-entries get
 * false, and entries go to the abstract matchesEntry and removeEntry, which subclasses implement
 * against their own storage.
 */
package app.entryset;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import app.collections.SizedSet;

/**
 * Entry set base that delegates membership and removal checks to entry-based methods.
 */
public abstract class MapEntrySet<E extends Map.Entry<? extends K, ? extends V>, K, V> extends SizedSet<E>
{
    public MapEntrySet()
    {
    }

    public abstract boolean matchesEntry(@NonNull Map.Entry<? extends K, ? extends V> entry);

    public abstract boolean removeEntry(@NonNull Map.Entry<?, ?> entry);

    public final boolean containsEntry(@NonNull E element)
    {
        return this.matchesEntry(element);
    }

    @Override
    public final boolean contains(@Nullable Object element)
    {
        // null also fails the instanceof test, so contains(null) and remove(null) return false
        // without reaching subclass code.
        if (!(element instanceof Map.Entry))
        {
            return false;
        }
        // The cast to E is unchecked, so an entry of any class reaches matchesEntry, whose
        // parameter accepts any Map.Entry.
        return this.containsEntry((E) element);
    }

    @Override
    public final boolean remove(@Nullable Object element)
    {
        if (!(element instanceof Map.Entry))
        {
            return false;
        }
        return this.removeEntry((Map.Entry<?, ?>) element);
    }
}
