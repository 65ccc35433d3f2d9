/*
 * Forwards focus changes of an action-row button to ItemsAdapter.ActionHolder.handleFocus,
 * together with the adapter position fixed when ActionHolder bound it.
 */
package app.ui2;

import android.view.View;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final ItemsAdapter.ActionHolder holder;
    public final int position;


    public FocusChangeListener(ItemsAdapter.ActionHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onFocusChange(View view, boolean isFocusable) {
        ItemsAdapter.ActionHolder.handleFocus(holder, position, view, isFocusable);
    }

}
