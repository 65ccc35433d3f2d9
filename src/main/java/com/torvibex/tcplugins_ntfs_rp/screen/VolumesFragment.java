/*
 * Shows the attached volumes in a RecyclerView and switches between the list, an empty view and
 * billing-error views. onCreate reads the arguments and starts a loader on the activity's
 * LoaderManager. Each finished load is posted to the main thread, which fills the adapter, updates
 * visibility and billing views, and reports the volume types to the activity through
 * AppUtils.startPendingResult. The host activity must implement VolumeActionListener, or onAttach
 * throws; that listener receives the adapter's clicks and the billing-link clicks. The billing
 * error and the type filter are kept in arguments or saved state so they survive recreation.
 */
package com.torvibex.tcplugins_ntfs_rp.screen;

import app.billing.BillingConnector;

import app.main.TypeFilter;
import app.main.VolumesLoader;

import app.util.AppUtils;
import app.util.VolumeTypeNames;

import analytics.AnalyticsBuilder;

import app.broadcast.LocalBroadcast;

import consent.BillingError;
import consent.ConsentRequest;
import consent.UnsupportedBillingException;

import volume.VolumeInfo;
import volume.VolumeRepository;

import volume2.VolumeActions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvibex.tcplugins_ntfs_rp.ColorIds;
import com.torvibex.tcplugins_ntfs_rp.DrawableIds;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;
import com.torvibex.tcplugins_ntfs_rp.widgets.BillingExceptionView;
import com.galmefen.storage_sdk.StorageError;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public class VolumesFragment extends Fragment {

    /**
     * Derived from the class name, giving
     * "com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment.ACTION_VOLUMES_CHANGED".
     */
    public static final String VOLUMES_CHANGED_ACTION = VolumesFragment.class.getName() + ".ACTION_VOLUMES_CHANGED";
    /**
     * Passed to AppUtils.startPendingResult with each volume-type report; it is public so the
     * result can be matched by this code outside the class.
     */
    public final static int volumesRequestCode = AppUtils.nextUniqueRequestCode();
    /**
     * Loader id on the activity's LoaderManager; startLoader, onStart and hasMountedVolume all
     * look the loader up by this id.
     */
    private final static int LOADER_ID = AppUtils.nextUniqueRequestCode();
    /**
     * Built in onAttach and set to null in onDetach, so most uses check for null first.
     */
    private VolumeListAdapter adapter;
    /**
     * 1 selects a linear list and anything larger selects a grid; newInstance always stores 1.
     */
    private int columnCount = 1;
    private BillingError billingException;
    /**
     * Until setEnabler runs, the filter is acceptNone.
     */
    private TypeFilter enabler = TypeFilter.acceptNone;
    private View contentView;
    private View emptyView;
    private View billingStatusView;
    private View billingBanner;
    private BillingExceptionView billingExceptionView;
    private Button billingActionButton;
    /**
     * Mandatory constructor for instantiating the fragment
     */
    public VolumesFragment() {
    }

    /**
     * Unmounts every attached volume of the given type whose trial is over.
     */
    public static void unmountExpiredVolumes(final Context context, final VolumeInfo.VolumeType type) {

        // Get all currently attached volumes
        VolumeInfo[] volumes = VolumeRepository.getVolumes(true);
        // A null array from the repository means nothing is unmounted.
        if (volumes != null)
            for (final VolumeInfo volume : volumes) {
                // Check if trial for this device has expired, if it has - unmount that device
                if (volume.getType() == type && volume.isTrialOver()) {
                    PluginLog.logDebug("Trial is over, unmount: " + volume.getName());
                    // The unmount callback holds only a weak reference, so a pending unmount does
                    // not keep the context alive. The broadcast is sent only if the context is
                    // still reachable when the unmount succeeds.
                    final WeakReference<Context> contextRef = new WeakReference<>(context);
                    // Each expired volume of the given type gets its own unmount, so two expired
                    // volumes give two broadcasts. A failed unmount sends none.
                    VolumeActions.unmount(contextRef.get(), volume, new VolumeActions.Callback() {
                        @Override
                        public void onSuccess(VolumeActions.Operation operation) {
                            Context context = contextRef.get();
                            if (context != null)
                                sendVolumesChangedBroadcast(context);
                        }

                        @Override
                        public void onError(StorageError error) {

                        }
                    });
                }
            }
    }

    public static void sendVolumesChangedBroadcast(Context ctx) {
        // The broadcast goes through LocalBroadcast with VOLUMES_CHANGED_ACTION.
        LocalBroadcast.getInstance(ctx).sendBroadcast(new Intent(VOLUMES_CHANGED_ACTION));
    }

    /**
     * Loads the attached volumes and keeps the list and the dependent views in sync with them.
     */
    private final LoaderManager.LoaderCallbacks<List<VolumeInfo>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<VolumeInfo>>() {
        // Bound to the main looper, so posted work runs on the UI thread whatever thread delivers
        // the result.
        final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public Loader<List<VolumeInfo>> onCreateLoader(int id, Bundle args) {
            // The loader receives the host activity's intent.
            return new VolumesLoader(getContext(), getActivity().getIntent());
        }

        @Override
        public void onLoadFinished(Loader<List<VolumeInfo>> loader, final List<VolumeInfo> volumes) {

            // Defer processing to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.setVolumes(volumes);
                        boolean hasUnknown = false;
                        for (VolumeInfo info : volumes) {
                            if (info.getType() == VolumeInfo.VolumeType.VOLUME_UNKNOWN) {
                                hasUnknown = true;
                                break;
                            }
                        }
                        // At most one analytics event is logged per load, no matter how many
                        // volumes are unknown.
                        if (hasUnknown) {
                            new AnalyticsBuilder().withContext(VolumesFragment.this.getContext())
                                    .logEvent("UNKNOWN_VOLUME_MOUNT", new Bundle());
                        }

                    }

                    // We have volumes if we have a non-empty list
                    boolean hasVolumes = volumes != null && !volumes.isEmpty();
                    setVolumeListVisible(hasVolumes);
                    // Reapplied after every load because the banner's visibility depends on
                    // hasMountedVolume, which changes with the loaded data.
                    showBillingException(billingException);
                    notifyVolumeTypesChanged(volumes);
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<List<VolumeInfo>> loader) {
            // Clears the adapter and views and reports a null type list, matching the empty state
            // that onStart sets before a forced reload.
            if (adapter != null) {
                adapter.setVolumes(null);
                adapter.notifyDataSetChanged();
            }
            setVolumeListVisible(false);
            notifyVolumeTypesChanged(null);
        }
    };

    /**
     * Starts the volumes loader.
     */
    private void startLoader() {
        // initLoader reuses an existing loader with this id instead of creating one, so a
        // recreated fragment reconnects to the running loader.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
    }

    private void setupSafenablerBanner(View root) {
        if (root != null) {
            // The banner is always hidden here; only its install button gets a click handler.
            root.setVisibility(View.GONE);
            View install = root.findViewById(ViewIds.installSafenablerButton);
            if (install != null)
                install.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The string holds the package name plus referrer parameters that go to
                        // AppUtils.openPlayStore.
                        AppUtils.openPlayStore(view.getContext(),
                                "com.torvibex.tcplugins_ntfs_rp&referrer=utm_source%3Dsafenablerapp%26utm_medium%3Dnosafcomponent");
                    }
                });
        }
    }

    private void setupStatusIcon(TextView title, ImageView status) {
        if (title != null)
            title.setText(StringIds.statusTitle);
        if (status != null) {
            // The icon's content description reuses the title string.
            status.setContentDescription(status.getContext().getString(StringIds.statusTitle));
            status.setImageResource(DrawableIds.statusIcon);
        }
    }

    public static void hideUnlessSafFlavor(Context ctx, View v){
        // v is hidden when AppUtils.isSafFlavor() is false; it must not be null.
        if (!AppUtils.isSafFlavor())
            v.setVisibility(View.GONE);
    }

    private void setupTrialLinkText(TextView textView) {
        String string = getString(StringIds.trialText);
        final String link = getString(StringIds.trialLink);
        // "###" in the text is a placeholder for the link. For example, "Try ### now" with the
        // link "free trial" gives linkStart 4 and the text "Try free trial now", with the span
        // covering 4 to 14. Without a placeholder, nothing is set and the layout text stays.
        final int linkStart = string.indexOf("###");
        if (linkStart >= 0) {
            final SpannableString spannableLink = new SpannableString(string.replace("###", link));

            final Typeface boldTypeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            final int color = getResources().getColor(ColorIds.trialLinkColor);
            spannableLink.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    FragmentActivity activity = getActivity();
                    // A click reaches the host only if it implements VolumeActionListener; link
                    // type 1 marks the trial link.
                    if (activity instanceof VolumeActionListener) {
                        ((VolumeActionListener) activity).openBillingLink(1);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setTypeface(boldTypeface);
                    ds.setColor(color);
                }
            }, linkStart, linkStart + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableLink);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }    }

    public static void setupUpgradeLinkText(final Context ctx, TextView textView, final VolumeActionListener listener) {
        // Shown only when AppUtils.isUnsupported() is true; otherwise the view is hidden and no
        // text is set.
        if (!AppUtils.isUnsupported()) {
            textView.setVisibility(View.GONE);
            return;
        }
        String string = ctx.getString(StringIds.upgradeText);
        final String link = ctx.getString(StringIds.upgradeLink);
        final int linkStart = string.indexOf("###");
        if (linkStart >= 0) {
            final SpannableString spannableLink = new SpannableString(string.replace("###", link));

            final Typeface boldTypeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            final int color = ctx.getResources().getColor(ColorIds.upgradeLinkColor);
            spannableLink.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        // Link type 2 marks the upgrade link; with a null listener, a click does
                        // nothing.
                        listener.openBillingLink(2);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setTypeface(boldTypeface);
                    ds.setColor(color);
                }
            }, linkStart, linkStart + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableLink);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static VolumesFragment newInstance(String caption,
                                              BillingError billingException,
                                              TypeFilter enabler) {
        VolumesFragment fragment = new VolumesFragment();
        Bundle args = new Bundle();
        // The column count is always 1 here, so instances made this way show a linear list.
        args.putInt("column-count", 1);
        args.putString("caption", caption);
        // putSerializable requires the billing error and the filter to be Serializable; onCreate
        // reads both back under the same keys.
        args.putSerializable("ARG_BILLING_EXCEPTION", billingException);
        args.putSerializable("arg_mb_enabler", enabler);
        fragment.setArguments(args);
        return fragment;
    }

    private void notifyVolumeTypesChanged(List<VolumeInfo> volumes) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The type list is sent both as the pending result's payload and as a serializable
            // list under "ARG_VOLUME_TYPES". A null list means no volumes; nothing is sent while
            // the fragment is detached.
            List volumeTypes = VolumeTypeNames.filterTypes(volumes);
            Bundle extras = new Bundle(1);
            extras.putSerializable("ARG_VOLUME_TYPES", AppUtils.toSerializableList(volumeTypes));
            AppUtils.startPendingResult(activity, "ACTION_VOLUMES_CHANGED_2",
                    volumeTypes, volumesRequestCode, extras,
                    true);
        }    }

    /**
     * Switches the views that depend on whether any volumes are attached.
     */
    private void setVolumeListVisible(boolean volumesAttached) {
        if (contentView != null)
            contentView.setVisibility(volumesAttached ? View.VISIBLE : View.INVISIBLE);
        if (emptyView != null)
            emptyView.setVisibility(volumesAttached ? View.GONE : View.VISIBLE);
    }

    /**
     * Kept in the field and in the arguments, so onCreate reads the same error back after recreation.
     */
    public void showBillingException(BillingError exception) {
        Bundle args = getArguments();
        this.billingException = exception;
        // Writing to the arguments makes onCreate restore the latest error, not the one given to
        // newInstance.
        args.putSerializable("ARG_BILLING_EXCEPTION", exception);

        if (billingBanner != null) {
            // The banner depends only on whether the loader reports a mounted volume, not on
            // whether an error exists.
            billingBanner.setVisibility(hasMountedVolume() ? View.VISIBLE : View.GONE);
        }
        if (billingExceptionView != null) {
            billingExceptionView.setException(exception);
            // A null error or an UnsupportedBillingException hides the error view. Other errors
            // show it, and they show the action button only when the connector calls them
            // recoverable; the button then carries the connector's message.
            if (exception != null && !(exception instanceof UnsupportedBillingException)) {
                BillingConnector billingConnector = AppUtils.getBillingConnector(getActivity());
                if (billingConnector != null && billingConnector.isRecoverable(exception)) {
                    billingActionButton.setText(billingConnector.getErrorMessage(exception, getContext()));
                    billingActionButton.setVisibility(View.VISIBLE);
                } else
                    billingActionButton.setVisibility(View.GONE);
            } else
                billingExceptionView.setVisibility(View.GONE);
            // The status view copies whatever visibility the error view ends up with.
            billingStatusView.setVisibility(billingExceptionView.getVisibility());
        }
    }

    /**
     * Row count is read before the new filter is applied. The old filter is kept in the field
     * until the loop ends, because each row compares the old match with the new one. Only rows
     * whose result differs are passed to notifyItemChanged(i).
     */
    public void setEnabler(TypeFilter enabler) {
        if (adapter != null) {
            int itemCount = adapter.getItemCount();
            adapter.setFilter(enabler);
            for (int i = 0; i < itemCount; i++) {
                VolumeInfo info = adapter.getItem(i);
                // Example: if the old filter accepts type A and the new one accepts A and B, only
                // rows of type B are refreshed.
                if (info != null && this.enabler.matches(info) != enabler.matches(info)) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
        this.enabler = enabler;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VolumeActionListener) {
            // The host activity becomes the adapter's listener, so row clicks go straight to it.
            adapter = new VolumeListAdapter(context, (VolumeActionListener) context);
            adapter.setFilter(enabler);
        } else {
            throw new IllegalStateException(context.toString()
                    + " must implement " + VolumeActionListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            columnCount = args.getInt("column-count");
            billingException = (BillingError) args.getSerializable("ARG_BILLING_EXCEPTION");
        }

        // A filter from saved state takes precedence over the one in the arguments, so a filter
        // set later through setEnabler survives recreation. onAttach has already run, so
        // setEnabler also updates the adapter.
        Bundle state = (savedInstanceState != null) ? savedInstanceState : args;
        if (state != null) {
            Serializable restoredEnabler = state.getSerializable("arg_mb_enabler");
            if (restoredEnabler instanceof TypeFilter) {
                setEnabler((TypeFilter) restoredEnabler);
            }
        }

        // The loader starts before any view exists, which is why the callbacks null-check every
        // view and the adapter.
        startLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.volumesFragment, container, false);
        final Context context = view.getContext();
        contentView = view.findViewById(ViewIds.contentView);
        RecyclerView recyclerView = view.findViewById(ViewIds.volumeList);
        emptyView = view.findViewById(ViewIds.emptyView);

        if (adapter != null)
            setVolumeListVisible(adapter.getItemCount() > 0);
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        recyclerView.setAdapter(adapter);

        billingStatusView = view.findViewById(ViewIds.billingStatus);
        billingBanner = view.findViewById(ViewIds.billingBanner);
        billingExceptionView = view.findViewById(ViewIds.billingException);
        billingActionButton = view.findViewById(ViewIds.billingActionButton);
        billingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog uses the error stored at click time, not the one present when the
                // view was built.
                AppUtils.showConsentDialog(getActivity(), new ConsentRequest(billingException));
            }
        });
        // Applies the stored error to the newly inflated billing views.
        showBillingException(billingException);
        setupSafenablerBanner(view.findViewById(ViewIds.safenablerBanner));
        setupStatusIcon((TextView) view.findViewById(ViewIds.statusTitle), (ImageView) view.findViewById(ViewIds.statusIcon));
        setupTrialLinkText((TextView) view.findViewById(ViewIds.trialLinkText));
        setupUpgradeLinkText(getContext(),
                (TextView) view.findViewById(ViewIds.upgradeLinkText), (VolumeActionListener) getActivity());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A later attach builds a fresh adapter, which gets its volumes again from the loader.
        adapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the argument, so onCreate reads the filter from either bundle.
        outState.putSerializable("arg_mb_enabler", enabler);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        if (args != null)
            getActivity().setTitle(args.getString("caption"));

        // When takeContentChanged() is true, the list and views are emptied as in onLoaderReset()
        // before forceLoad() is called on the loader.
        Loader<?> loader = getActivity().getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader != null) {
            // takeContentChanged() also clears the flag, so each change forces only one reload.
            if (loader.takeContentChanged()) {
                PluginLog.logDebug("--- VolumesLoader content changed, forceLoad here...");
                if (adapter != null) {
                    adapter.setVolumes(null);
                    adapter.notifyDataSetChanged();
                }

                setVolumeListVisible(false);
                notifyVolumeTypesChanged(null);
                loader.forceLoad();
            }
        }
    }

    public VolumeInfo findVolume(final VolumeInfo.VolumeType volumeType, final String deviceId) {
        VolumeInfo volumeFound = null;
        // A null type finds nothing. An empty or null deviceId matches any name of that type, and
        // the first match in adapter order is returned.
        if (adapter != null && volumeType != null) {
            for (int i=0; i<adapter.getItemCount(); i++) {
                VolumeInfo volume = adapter.getItem(i);
                if (volume != null && volume.getType() == volumeType
                        && (TextUtils.isEmpty(deviceId)
                           || TextUtils.equals(deviceId, volume.getName()))) {
                    volumeFound = volume;
                    break;
                }
            }
        }
        return volumeFound;
    }

    public boolean hasMountedVolume() {
        FragmentActivity activity = getActivity();
        Loader<?> loader =
                (activity != null) ? activity.getSupportLoaderManager().getLoader(LOADER_ID) : null;
        // False when detached, when no loader has this id, or when the loader is not a
        // VolumesLoader.
        return (loader instanceof VolumesLoader) && ((VolumesLoader) loader).hasMountedVolume();
    }

    /**
     * Allows click events to happen in the hosting context.
     */
    public interface VolumeActionListener {
        void onVolumeClicked(VolumeInfo volumeInfo);

        void onVolumeLongClicked(VolumeInfo volumeInfo);

        void openBillingLink(int linkType);

        void onVolumeDetached(VolumeInfo volumeInfo);
    }
}
