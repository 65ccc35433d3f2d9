/*
 * Scrolls a RecyclerView smoothly to a fixed position when run, so a scroll can be posted to the
 * list's queue.
 */
package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

class ScrollRunnable implements Runnable {
    final RecyclerView list;
    final int position;

    ScrollRunnable(PurchaseFragment fragment, RecyclerView recyclerView, int i) {
        list = recyclerView;
        position = i;
    }

    @Override
    public void run() {
        list.smoothScrollToPosition(position);
    }
}
