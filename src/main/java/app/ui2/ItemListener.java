/*
 * Bridges ItemsAdapter position events to PurchaseFragment.scheduleScroll, passing the fragment
 * and list it was created with, so the adapter needs no reference to either.
 */
package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolls the purchase list to the row that got focus (television).
 */
final class ItemListener implements ItemsAdapter.PositionListener {
    private final PurchaseFragment fragment;
    private final RecyclerView list;

    ItemListener(PurchaseFragment fragment, RecyclerView list) {
        this.fragment = fragment;
        this.list = list;
    }

    @Override
    public void onPositionSelected(int position) {
        PurchaseFragment.scheduleScroll(fragment, list, position);
    }
}
