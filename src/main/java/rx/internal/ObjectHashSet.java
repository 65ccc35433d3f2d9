/*
 * Open-addressing hash set with linear probing over a power-of-two table, so a bit mask replaces
 * modulo. add places a value at its hashed slot or at the next free one, and doubles the table
 * once size reaches capacity times the load factor. remove closes the gap by shifting later
 * entries of the probe chain back. Values must be non-null, because their hashCode is called.
 */
package rx.internal;

@SuppressWarnings("unchecked")
public final class ObjectHashSet<T> {

    final float loadFactor;

    int mask;
    int threshold;

    T[] table;

    int size;

    public ObjectHashSet() {
        this(16, 0.75f);
    }

    public ObjectHashSet(int capacity, float loadFactor) {
        this.loadFactor = loadFactor;
        int c = Pow2.nextPowerOfTwo(capacity);
        this.mask = c - 1;
        // With the defaults, capacity 16 and factor 0.75 give a threshold of 12.
        this.threshold = (int)(c * loadFactor);
        this.table = (T[])new Object[c];
    }

    /**
     * Multiplies, then folds the upper 16 bits down, so masking with a small table still depends
     * on the high bits of the hash code.
     */
    static int hash(int x) {
        int h = x * 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    public boolean add(T value) {
        T[] a = table;
        int m = mask;

        int pos = hash(value.hashCode()) & m;

        if (a[pos] == null) {
            a[pos] = value;
            if (++size >= threshold) {
                rehash();
            }
            return true;
        }
        if (a[pos].equals(value)) {
            return false;
        }

        for (;;) {
            pos = (pos + 1) & m;
            if (a[pos] == null) {
                a[pos] = value;
                if (++size >= threshold) {
                    rehash();
                }
                return true;
            }
            if (a[pos].equals(value)) {
                return false;
            }
        }
    }

    /**
     * Returns the backing table itself, with null in every slot that holds no value.
     */
    public Object[] toArray() {
        return table;
    }

    void rehash() {
        T[] a = table;
        int i = a.length;
        int newCap = i << 1;
        int m = newCap - 1;

        Object[] b = new Object[newCap];

        // Walks the old table from its end, skipping empty slots, until size values have moved;
        // the count keeps the inner scan from running past index 0.
        for (int j = size; j-- != 0; ) {
            //noinspection StatementWithEmptyBody
            while (a[--i] == null) ;
            int pos = hash(a[i].hashCode()) & m;

            if (b[pos] != null) {
                do {
                    pos = (pos + 1) & m;
                } while (b[pos] != null);
            }
            b[pos] = a[i];
        }

        this.mask = m;
        this.threshold = (int)(newCap * loadFactor);
        this.table = (T[])b;
    }

    public boolean remove(T value) {
        T[] a = table;
        int m = mask;

        int pos = hash(value.hashCode()) & m;

        if (a[pos] == null) {
            return false;
        }
        if (a[pos].equals(value)) {
            return removeAt(pos, a, m);
        }

        for (;;) {
            pos = (pos + 1) & m;
            if (a[pos] == null) {
                return false;
            }
            if (a[pos].equals(value)) {
                return removeAt(pos, a, m);
            }
        }
    }

    boolean removeAt(int pos, T[] a, int m) {
        --size;
        for (;;) {

            int last = pos;
            pos = (pos + 1) & m;
            for (;;) {
                T curr = a[pos];

                if (curr == null) {
                    a[last] = null;
                    return true;
                }

                int slot = hash(curr.hashCode()) & m;

                // The entry at pos may move into the gap at last only if its home slot is not in
                // the cyclic range after last up to pos; the two branches handle that range
                // wrapping past the table end. Moving it otherwise would place it before its home
                // slot, and lookups would miss it.
                if (last <= pos ? last >= slot || slot > pos : last >= slot && slot > pos) {
                    a[last] = curr;
                    break;
                }
                pos = (pos + 1) & m;
            }
        }
    }
}
