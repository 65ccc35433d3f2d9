/*
 * Takes the row position at bind time and passes it, with the view and its focus state, to the
 * static handler, so one listener class serves every row.
 */
package app.ui2;

import android.view.View;

/**
 * Forwards focus changes with the position captured at bind to ItemHolder.handleFocus.
 */
final class ItemFocusListener implements View.OnFocusChangeListener {
    private final ItemsAdapter.ItemHolder holder;
    private final int position;

    ItemFocusListener(ItemsAdapter.ItemHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        ItemsAdapter.ItemHolder.handleFocus(holder, position, view, hasFocus);
    }
}
