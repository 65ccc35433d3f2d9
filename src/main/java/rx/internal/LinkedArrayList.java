package rx.internal;

import io.reactivex.rxjava3.functions.Predicate;

/** A linked array list for collecting n elements linked by an array of a particular size. */
public class LinkedArrayList<T> {

    /**
     * Each block has blockSize + 1 slots, and the extra last slot links to the next block.
     */
    final Object[] head;

    Object[] tail;

    final int blockSize;

    /**
     * Next free slot in tail, from 0 to blockSize.
     */
    int index;

    /**
     * Constructs with the given block size.
     * @param blockSize the size of the blocks
     */
    public LinkedArrayList(int blockSize) {
        this.blockSize = blockSize;
        Object[] array = new Object[blockSize + 1];
        head = array;
        tail = array;
    }

    /**
     * Adds a value to the list.
     * @param value the value to add, not null
     */
    public void offer(T value) {
        int i = index;
        int b = blockSize;
        // Tail is full, so chain a new block. With blockSize 2, offering a, b, c yields [a, b,
        // link] then [c, null, null].
        if (i == b) {
            Object[] temp = new Object[b + 1];
            tail[b] = temp;
            tail = temp;
            i = 0;
        }
        tail[i] = value;
        index = i + 1;
    }

    /**
     * Runs through the values until the consumer asks to stop.
     * @param consumer the function receiving the current value and returns true if the process should stop
     */
    public void forEachWhile(LinkedArrayPredicate<? super T> consumer) {
        Object[] a = head;
        int b = blockSize;

        while (a != null) {
            for (int i = 0; i < b; i++) {
                Object o = a[i];
                // A null slot marks the end of the filled part, so a null value would hide
                // everything after it.
                if (o == null) {
                    break;
                }
                if (consumer.test((T)o)) {
                    return;
                }
            }
            a = (Object[])a[b];
        }
    }

    /**
     * Predicate used by forEachWhile.
     *
     * @param <T> the consumed value type
     */
    public interface LinkedArrayPredicate<T> extends Predicate<T> {
        @Override
        boolean test(T value);
    }

}
