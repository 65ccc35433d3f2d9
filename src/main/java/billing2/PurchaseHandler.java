/*
 * Carries purchase events from any thread to the main thread and passes each one to every
 * registered listener. sendItem, sendError and sendComplete each queue a message whose what code
 * names the event and whose obj carries the payload. handleMessage later runs on the main looper,
 * picks the matching callback and hands it to dispatch, which walks the shared listener set while
 * holding its monitor. The set belongs to the caller, so listeners it adds or removes there are
 * seen on the next message handled.
 */
package billing2;

import app.billing.BillingConnector.PurchaseListener;
import app.billing.Purchase2;

import consent.BillingError;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Set;

class PurchaseHandler extends Handler {

    private static final int MSG_ITEM = 1;

    private static final int MSG_ERROR = 2;

    private static final int MSG_COMPLETE = 3;

    private final Set<PurchaseListener> listeners;

    PurchaseHandler(final Set<PurchaseListener> listeners) {
        // Binding to the main looper rather than the caller's looper makes every listener callback
        // run on the UI thread, even when a send method is called from a background task.
        super(Looper.getMainLooper());
        this.listeners = listeners;
    }

    private void dispatch(final ListenerCall call) {
        // Holds the set's lock for the whole loop, so other code synchronizing on the same set
        // waits while listener callbacks run.
        synchronized (listeners) {
            for (PurchaseListener listener : listeners) {
                call.call(listener);
            }
        }
    }

    void sendError(final BillingError error) {
        obtainMessage(MSG_ERROR, error).sendToTarget();
    }

    void sendItem(final Purchase2 item) {
        obtainMessage(MSG_ITEM, item).sendToTarget();
    }

    void sendComplete() {
        obtainMessage(MSG_COMPLETE).sendToTarget();
    }

    @Override
    public void handleMessage(final Message message) {
        // A what code other than the three constants matches no case, and the message is dropped
        // with no callback.
        switch (message.what) {
            case MSG_ITEM: {
                dispatch(new ListenerCall() {
                    @Override
                    public void call(PurchaseListener listener) {
                        listener.onPurchased((Purchase2) message.obj);
                    }
                });
                break;
            }
            case MSG_ERROR: {
                dispatch(new ListenerCall() {
                    @Override
                    public void call(PurchaseListener listener) {
                        listener.onFailure((BillingError) message.obj);
                    }
                });
                break;
            }
            case MSG_COMPLETE: {
                dispatch(new ListenerCall() {
                    @Override
                    public void call(PurchaseListener listener) {
                        listener.onComplete();
                    }
                });
                break;
            }
        }
    }

    private interface ListenerCall {
        void call(final PurchaseListener listener);
    }
}
