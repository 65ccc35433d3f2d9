/*
 * Shows the purchasable items in a RecyclerView and reacts to billing events for them. The
 * full-pack item, the simple and all-item lists and the current BillingError are restored in
 * onCreate from the saved state if there is one, else from the arguments built by newInstance, and
 * onSaveInstanceState writes them back. onCreate registers the fragment as purchase listener and
 * builds the ItemsAdapter before onCreateView attaches it and shows the error state. Purchase
 * progress is tracked in a WatcherTaskList of progress entries: returning from the restart request
 * can schedule a watcher task, and onPurchased, onFailure or a watcher event end it. Trial data
 * from the loaders reaches the adapter through accountsCallback.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;
import com.torvibex.tcplugins_ntfs_rp.widgets.BillingExceptionView;

import app.billing.BillingConnector;
import app.billing.Purchase2;
import app.billing.PurchaseCallback;
import app.billing.ProductType;
import app.main.BillingLoader;
import app.util.AppUtils;
import app.util.WatcherTaskList;
import consent.BillingError;
import consent.MessageBillingError;
import consent.UnsupportedBillingException;
import consent.WrappedBillingError;
import watcher.WatcherTask;
import watcher.WatcherTasks;
import trial.TrialLoaderCallbacks;
import trial2.TrialType;
import trial2.VolumeTrialItem;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class PurchaseFragment extends Fragment implements PurchaseCallback, BillingConnector.PurchaseListener, WatcherTasks.Listener {

    /**
     * Static, so every instance shares it and it holds the activity of the most recently attached
     * fragment; being weak, it does not keep that activity alive, and get() returns null once the
     * activity is collected.
     */
    private static WeakReference<FragmentActivity> activityRef;

    private Purchase2 fullPackItem;
    private List<Purchase2> simpleItems;
    private List<Purchase2> allItems;
    private ItemsAdapter adapter;
    private View contentContainer;
    private BillingExceptionView billingExceptionView;
    private Button retryButton;
    private BillingError billingException;
    private boolean startedFromApp;

    /**
     * Writes under the same keys restoreState reads. A null item or list is skipped, so its key
     * stays absent and restoreState leaves that field unchanged, while the started-from-app flag
     * is written in every case.
     */
    private static void putItemArgs(Bundle bundle, Purchase2 purchase2, List<Purchase2> list, List<Purchase2> list2, boolean z) {
        if (purchase2 != null) {
            bundle.putSerializable("EXTRA_FULLPACK_ITEM", purchase2);
        }
        if (list != null) {
            bundle.putSerializable("EXTRA_SIMPLE_ITEMS", AppUtils.toSerializableList(list));
        }
        if (list2 != null) {
            bundle.putSerializable("EXTRA_ALL_ITEMS", AppUtils.toSerializableList(list2));
        }
        bundle.putBoolean("EXTRA_STARTED_FROM_APP", z);
    }

    /**
     * Saved into and restored from the state bundle with the items, and cleared when a purchase
     * succeeds, fails or the fragment is destroyed.
     */
    private final WatcherTaskList watcherTasks;
    private final TrialLoaderCallbacks accountsCallback;

    {
        // Instance initializer: runs before any constructor body, so startedFromApp is true until
        // restoreState reads the stored flag.
        fullPackItem = null;
        simpleItems = null;
        allItems = null;
        startedFromApp = true;
        adapter = null;
        watcherTasks = new WatcherTaskList("");
        // getContext defers to the fragment, so the loaders see null while the fragment is
        // detached.
        accountsCallback = new TrialLoaderCallbacks() {
            @Override
            protected Context getContext() {
                return PurchaseFragment.this.getContext();
            }

            @Override
            protected void onAllLoaded(SparseArray<List<VolumeTrialItem>> items) {
                Iterator it;
                // Walks the sparse array backwards so removeAt(i) cannot shift an index still to
                // be visited; for example, with three entries, removing index 1 leaves index 0
                // where it was. A list is removed as a whole once any of its items has the trial
                // type checked below, and the break stops scanning that list at the first match.
                for (int i = items.size() - 1; i >= 0; i--) {
                    it = items.valueAt(i).iterator();
                    while (true) {
                        if (it.hasNext()) {
                            if (TrialType.FACEBOOK.equals(((VolumeTrialItem) it.next()).getType())) {
                                items.removeAt(i);
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
                // If loading finishes before the adapter exists, the filtered trial info is not
                // passed on.
                if (adapter != null) {
                    adapter.setTrialInfo(items);
                }
            }
        };
    }

    /**
     * Each item key is type-checked, so a missing key leaves its field as it was. The billing
     * error is cast directly and becomes null when absent, and the flag reads false when absent.
     * Watcher tasks still pending in the bundle are resumed with the current context.
     */
    private void restoreState(Bundle args) {
        Object object;

        object = args.getSerializable("EXTRA_FULLPACK_ITEM");

        if ((object instanceof Purchase2)) {
            this.fullPackItem = (Purchase2)object;
        }

        object = args.getSerializable("EXTRA_SIMPLE_ITEMS");

        if ((object instanceof List)) {
            this.simpleItems = (List)object;
        }

        object = args.getSerializable("EXTRA_ALL_ITEMS");
        if ((object instanceof List)) {
            this.allItems = (List)object;
        }

        this.billingException = (BillingError)args.getSerializable("ARG_BILLING_EXCEPTION");
        this.startedFromApp = args.getBoolean("EXTRA_STARTED_FROM_APP");
        this.watcherTasks.restore(args);

        if (this.watcherTasks.hasPending()) {
            this.watcherTasks.resume(getContext());
        }
    }

    public static void sendWatcherEvent(String task, String key) {
        PurchaseFragment.broadcastWatcherEvent(task, key);
    }

    public static void scheduleScroll(PurchaseFragment fragment, RecyclerView list, int scrollTo) {
        fragment.scrollToPosition(list, scrollTo);
    }

    public static void onRetryClick(PurchaseFragment fragment, View v) {
        fragment.showRetryDialog(v);
    }

    /**
     * Posting defers the scroll to a later turn of the list's message queue instead of running it
     * inside the current call.
     */
    private void scrollToPosition(RecyclerView list, int scrollTo) {
        list.post(new ScrollRunnable(this, list, scrollTo));
    }

    /**
     * Wraps the stored error before handing it to the consent dialog.
     */
    private void showRetryDialog(View v) {
        BillingError exception = new WrappedBillingError(this.billingException);

        AppUtils.showConsentDialog(getActivity(), exception);
    }

    /**
     * Builds the extras with WatcherTask.putExtras and sends them as a pending result with the
     * watcher-event action.
     */
    private static void broadcastWatcherEvent(String task, String key) {
        Bundle extras = new Bundle();
        WatcherTask.putExtras(extras, task, key);
        // Depends on activityRef, which is set in onAttach.
        AppUtils.startPendingResultSimple(activityRef.get(), "ACTION_WATCHER_EVENT", RootActivity.extrasRequestCode, extras, false);
    }

    /**
     * The caption becomes the activity title in onStart, the error is the initial error state, and
     * z is stored as the started-from-app flag that onCreate inverts when restarting the trial
     * loaders.
     */
    public static PurchaseFragment newInstance(String caption, BillingError exception, Purchase2 purchase2, List<Purchase2> list, List<Purchase2> list2, boolean z) {
        PurchaseFragment f = new PurchaseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("caption", caption);
        bundle.putSerializable("ARG_BILLING_EXCEPTION", exception);
        putItemArgs(bundle, purchase2, list, list2, z);
        f.setArguments(bundle);
        return f;
    }

    /**
     * A task is scheduled only for a progress entry the list already holds, which onComplete adds;
     * onPurchased and onFailure cancel it by the same task name.
     */
    private void startPurchaseWatcher(String task, String item) {
        if (this.watcherTasks.contains(item)) {
            WatcherTasks.getInstance().schedule(new WatcherTask(task, item, new FileSystem()), 5000L);
        }
    }

    private void cancelWatcherTask(String task) {
        WatcherTasks.getInstance().cancel(task);
    }

    /**
     * On a television, EXFAT items are removed in place, walking backwards so no element is
     * skipped; since items is the same list as simpleItems, the field loses them too, and
     * simpleItems must be non-null there. The first call creates the adapter, later calls push the
     * new data into it.
     */
    private void updateAdapter() {
        List<Purchase2> items = this.simpleItems;
        if (AppUtils.isTelevision(getContext())) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getType() == ProductType.EXFAT) {
                    items.remove(i);
                }
            }
        }
        if (this.adapter == null) {
            this.adapter = new ItemsAdapter(this, this.fullPackItem, items, this.allItems, this.billingException);
        } else {
            this.adapter.updateItems(this.fullPackItem, items, this.allItems, this.billingException);
        }
    }

    /**
     * Only the restart request is handled here, whatever its resultCode; every other request goes
     * to the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RootActivity.restartRequestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        startPurchaseWatcher("PURCHASE_FRAGMENT_PROGRESS_DIALOG_WATCHER_TASK_NAME", getString(StringIds.purchase_in_progress));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replaced on each attach so the static reference follows the activity of the fragment
        // attached last.
        activityRef = new WeakReference<>(getActivity());
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Prefers the saved state over the arguments because onSaveInstanceState holds the latest
        // items. The trial loaders get the inverse of startedFromApp, which is false after any
        // restore from saved state, since true is written there.
        super.onCreate(savedState);

        // Добавить слушателя транзакций

        BillingConnector dialog = AppUtils.getBillingConnector(getActivity());

        // Without a connector no purchase listener is registered.
        if (dialog != null) {
            dialog.setPurchaseListener(this);
        }

        // Загрузить состояние
        this.restoreState((savedState != null) ? savedState : getArguments());
        // Runs before onCreateView, which sets this adapter on the list and calls setListener on it.
        this.updateAdapter();
        // Перезапустить загрузчики
        TrialLoaderCallbacks.restartLoaders(getActivity().getSupportLoaderManager(), this.accountsCallback, !this.startedFromApp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = inflater.inflate(LayoutIds.fragment_purchase, container, false);
        RecyclerView list = v.findViewById(ViewIds.purchase_items_list);

        // The adapter exists already because onCreate called updateAdapter.
        list.setAdapter(this.adapter);

        // Only on a television does the adapter get an ItemListener tied to this list.
        if (AppUtils.isTelevision(getContext())) {
            this.adapter.setListener(new ItemListener(this, list));
        }

        // Отобразить ошибку
        this.contentContainer = v.findViewById(ViewIds.content_container);
        this.billingExceptionView = v.findViewById(ViewIds.billing_exception_view);
        this.retryButton = v.findViewById(ViewIds.retry_button);
        this.retryButton.setOnClickListener(new RetryClickListener(this));
        // Applies the error stored so far now that the views exist; before this,
        // updateBillingException only records it.
        this.updateBillingException(this.billingException);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingConnector dialog = AppUtils.getBillingConnector(getActivity());

        if (dialog != null) {
            dialog.setStateListener(this);
        }

        // Drops the tracked entries so none outlive the fragment.
        this.watcherTasks.clear();
    }

    @Override
    public void onFailure(BillingError exception) {
        // Cancels the pending watcher and forgets all entries before showing the error, so a later
        // watcher event finds nothing and shows no timeout toast.
        this.cancelWatcherTask("PURCHASE_FRAGMENT_PROGRESS_DIALOG_WATCHER_TASK_NAME");
        this.watcherTasks.clear();
        AppUtils.showConsentDialog(activityRef.get(), exception);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // startedFromApp is stored as true regardless of its current value.
        putItemArgs(outState, this.fullPackItem, this.simpleItems, this.allItems, true);
        outState.putSerializable("ARG_BILLING_EXCEPTION", this.billingException);
        this.watcherTasks.save(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Arguments are null only if the fragment was built without newInstance.
        if (getArguments() != null) {
            getActivity().setTitle(getArguments().getString("caption"));
        }
    }

    @Override
    public void onPurchased(Purchase2 purchase) {
        String type = String.valueOf(purchase.getType());
        PluginLog.logDebug("--- onPurchasedResult: " + type + ", " + purchase.getPurchaseState());

        // A finished purchase ends the watcher and clears the entries, just as a failure does.
        this.cancelWatcherTask("PURCHASE_FRAGMENT_PROGRESS_DIALOG_WATCHER_TASK_NAME");
        this.watcherTasks.clear();
    }

    @Override
    public void onComplete() {
        BillingConnector dialog = AppUtils.getBillingConnector(getActivity());

        // The entry is added only while the connector is connected; startPurchaseWatcher checks
        // for it, so without it no watcher is scheduled.
        if (dialog != null && dialog.isConnected()) {
            this.watcherTasks.showProgress(getContext(), getString(StringIds.purchase_in_progress));
        }
    }

    @Override
    public void onWatcherEvent(Bundle data) {
        String name = data.getString("EXTRA_WATCHER_TASK_NAME");

        // Reacts only to the purchase watcher. The timeout toast appears only if the entry named
        // in the event is still tracked, so a purchase that already finished or failed produces
        // none; removing the entry first makes a repeated event do nothing.
        if ("PURCHASE_FRAGMENT_PROGRESS_DIALOG_WATCHER_TASK_NAME".equals(name)) {
            String taskId = data.getString("EXTRA_WATCHER_TASK_DATA");
            if (this.watcherTasks.contains(taskId)) {
                this.watcherTasks.remove(taskId);
                AppUtils.showToast(getContext(), StringIds.purchase_timeout);
            }
        }
    }

    /**
     * With no stored error and a network, restores through the purchase loader, and only if that
     * loader is a BillingLoader, showing progress first; offline it shows a message. With a stored
     * error, being offline is checked first, then a recoverable error is recovered, for example
     * without touching the loader, and any other error shows a failure message and logs its class
     * name.
     */
    public void restorePurchases() {
        if (this.billingException == null) {
            if (AppUtils.isNetworkConnected(getContext())) {
                Loader<?> loader = getActivity().getSupportLoaderManager().getLoader(RootActivity.purchaseLoaderId);

                if (loader instanceof BillingLoader) {
                    this.watcherTasks.showProgress(getContext(), getString(StringIds.restore_purchases_in_progress));
                    ((BillingLoader) loader).restorePurchases();
                }
            } else {
                AppUtils.showMessage(getContext(), StringIds.no_network_connection);
            }
        } else if (!AppUtils.isNetworkConnected(getContext())) {
            new MessageBillingError(getContext(), StringIds.no_network_connection).show(getContext());
        } else if (this.billingException.isRecoverable()) {
            this.billingException.recover(getContext());
        } else {
            AppUtils.showMessage(getContext(), StringIds.restore_purchases_failed);
            PluginLog.logDebug("--- Restore purchases error: " + this.billingException.getClass().getSimpleName());
        }
    }

    @Override
    public void onPurchaseFound(Purchase2 purchase) {
        FragmentActivity activity = getActivity();

        // Found purchases reach the host activity only if it implements PurchaseCallback;
        // otherwise they are dropped.
        if (activity instanceof PurchaseCallback) {
            ((PurchaseCallback) activity).onPurchaseFound(purchase);
        }
    }

    /**
     * Stores the error in the field and the arguments, which must be non-null, so it survives
     * recreation; before onCreateView it stops there. An error other than
     * UnsupportedBillingException shows a retry button labelled with the connector's message if
     * recoverable, else hides it; no error or an unsupported one hides the error view. The content
     * container then takes the error view's visibility, and the restore-in-progress entry is
     * removed unless the error is unsupported.
     */
    public void updateBillingException(BillingError exception) {
        Bundle bundle = getArguments();

        this.billingException = exception;

        bundle.putSerializable("ARG_BILLING_EXCEPTION", exception);

        if (this.billingExceptionView == null) {
            return;
        }

        this.billingExceptionView.setException(exception);

        if (exception != null && !(exception instanceof UnsupportedBillingException)) {
            BillingConnector dialog = AppUtils.getBillingConnector(getActivity());

            if (dialog != null && dialog.isRecoverable(exception)) {
                this.retryButton.setText((dialog.getErrorMessage(exception, getContext())));
                this.retryButton.setVisibility(View.VISIBLE);
            } else {
                this.retryButton.setVisibility(View.GONE);
            }
        } else {
            this.billingExceptionView.setVisibility(View.GONE);
        }

        this.contentContainer.setVisibility(this.billingExceptionView.getVisibility());

        if (this.billingException == null || !(this.billingException instanceof UnsupportedBillingException)) {
            this.watcherTasks.remove(getString(StringIds.restore_purchases_in_progress));
        }
    }

    /**
     * Replaces all three item sources; on a television the EXFAT filter in updateAdapter then
     * removes items from the passed simple list itself.
     */
    public void setItems(Purchase2 full, List<Purchase2> simple, List<Purchase2> all) {
        this.fullPackItem = full;
        this.simpleItems = simple;
        this.allItems = all;
        this.updateAdapter();
    }
}
