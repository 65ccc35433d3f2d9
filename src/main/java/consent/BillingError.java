/*
 * Models the reasons a purchase list may not match the store as checked exceptions. Each subclass
 * overrides only a few flags. The static helpers isUsable and needsReload accept null as meaning
 * no error, so callers can pass whatever error came with the list. Both show and displayIn go
 * through getMessage, so a subclass that overrides getMessage changes the toast and the text view
 * alike.
 */
package consent;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Why the purchase list is not (yet) the store's word. Each kind says whether it can be shown,
 * whether asking the store again may help, and how to tell the user.
 */
public abstract class BillingError extends Exception {

    /**
     * String resource id that getMessage resolves; each subclass passes it up through the
     * constructor.
     */
    private final int messageId;

    protected BillingError(final int messageId) {
        this.messageId = messageId;
    }

    /**
     * True when the purchase list delivered with this error holds the store's states.
     */
    public static boolean isUsable(final BillingError error) {
        // Null counts as usable, so isUsable(null) is true; isUsable(new
        // ConsentRequiredException()) is also true because that class overrides keepsPurchases.
        return error == null || error.keepsPurchases();
    }

    /**
     * True when the query failed for want of a connection, so it is repeated once one is back.
     */
    public static boolean needsReload(final BillingError error) {
        // Null never asks for a reload; e.g. a StoreError with NETWORK_ERROR does.
        return error != null && error.needsConnection();
    }

    protected boolean keepsPurchases() {
        return false;
    }

    protected boolean needsConnection() {
        return false;
    }

    public boolean isRecoverable() {
        return false;
    }

    public boolean isDisplayable() {
        return true;
    }

    public String getMessage(final Context context) {
        return context.getString(messageId);
    }

    /**
     * Asks the app to query the store again (RootActivity reloads its BillingLoader).
     */
    public void recover(final Context context) {
        // Sends a local broadcast and returns at once; the reload itself happens in whichever
        // receiver handles the action.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent("ACTION_NEED_TO_UPDATE_PURCHASES"));
    }

    public void show(final Context context) {
        Toast.makeText(context, getMessage(context), Toast.LENGTH_LONG).show();
    }

    public void displayIn(final TextView view) {
        view.setText(getMessage(view.getContext()));
    }
}
