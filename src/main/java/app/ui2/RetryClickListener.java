/*
 * Click adapter that forwards the clicked view, together with the fragment it holds, to the static
 * onRetryClick of PurchaseFragment.
 */
package app.ui2;

import android.view.View;

/**
 * Forwards clicks on the retry button to PurchaseFragment.onRetryClick.
 */
final class RetryClickListener implements View.OnClickListener {
    private final PurchaseFragment fragment;

    RetryClickListener(PurchaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        PurchaseFragment.onRetryClick(fragment, v);
    }
}
