/*
 * Routes clicks on an action-row button to ItemsAdapter.ActionHolder.handleClick with the holder
 * given at construction.
 */
package app.ui2;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final ItemsAdapter.ActionHolder holder;
    public ActionClickListener(ItemsAdapter.ActionHolder holder) {
        this.holder = holder;
    }
    @Override
    public final void onClick(View view) {
        ItemsAdapter.ActionHolder.handleClick(holder, view);
    }
}
