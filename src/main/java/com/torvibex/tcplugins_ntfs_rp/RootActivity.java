/*
 * Hosts the app's navigation drawer and one content frame, and swaps screens in that frame through
 * showFragment, which tags each screen by its class name. Billing state (purchaseItems and
 * billingException) comes from a BillingLoader. PurchaseLoaderCallbacks turns each load into a
 * pending result with billingRequestCode, so it comes back through onActivityResult and then
 * applyPurchases, which pushes it into whichever screens are open and into checkPurchaseDialogs.
 * While results cannot be delivered, onActivityResult puts them in pendingResults; that queue is
 * saved with the instance state and replayed by processPendingResults. Local broadcasts show a
 * wait dialog during attach and unmount and trigger purchase reloads, and volume callbacks mount,
 * unmount or offer a trial depending on ownership. Leaving the volumes screen with back unmounts
 * everything, and the process then exits.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui2.AboutFragment;
import app.ui2.Availability;
import ui.BillingFragment;
import app.ui2.BugReportFragment;
import ui.ErrorDialog;
import app.ui2.ExitConfirmDialog;
import app.ui2.FullPackDialog;
import app.ui2.HtmlFragment;
import app.ui2.HtmlInfoDialog;
import app.ui2.HtmlInfoFragment;
import app.ui2.ImageLoadTask;
import app.ui2.InfoDialog;
import app.ui2.MessageDialog;
import app.ui2.NewsAgreementDialog;
import app.ui2.OptionsFragment;
import app.ui2.PurchaseDialog;
import app.ui2.PurchaseFragment;
import app.ui2.SettingsFragment;
import app.ui2.TitledFragment;
import app.ui2.TrialFragment;
import app.billing.BillingConnector;
import app.billing.ProductType;
import app.billing.ProductTypeFilter;
import app.billing.Purchase2;
import app.billing.PurchaseCallback;
import app.billing.PurchaseState;
import billing2.PurchaseResult;
import consent.BillingError;
import consent.BillingNoError;
import consent.UnsupportedBillingException;
import volume2.TrialNotifier;
import volume2.VolumeActions;
import volume2.VolumeListener;
import freemium.FreemiumPolicy;
import app.main.BillingLoader;
import app.main.Refreshable;
import app.main.TypeFilter;
import app.news.NewsHelper;
import app.util.AppUtils;
import app.util.DeviceUtils;
import app.util.VolumeTypeNames;
import app.util.WatcherTaskList;
import apprate.AppRateManager;
import analytics.AnalyticsBuilder;
import saf.SafChecker;
import volume.VolumeInfo;
import volume.VolumeRepository;
import trial.TrialLoaderCallbacks;
import trial2.VolumeTrialItem;
import watcher.WatcherTasks;

import com.google.android.material.navigation.NavigationView;
import com.torvibex.tcplugins_ntfs_rp.screen.TestModeSettingsFragment;
import com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment;
import com.torvibex.tcplugins_ntfs_rp.trial.controller.online.alarm.UpdateServerReceiver;
import com.torvibex.tcplugins_ntfs_rp.trial.notification.TrialNotificationService;
import com.torvibex.tcplugins_ntfs_rp.utils.ConnectivityReceiver;
import com.torvibex.tcplugins_ntfs_rp.widgets.NonRotatingFloatingActionMenu;
import com.galmefen.storage_sdk.StorageError;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class RootActivity extends AppCompatActivity
		implements PurchaseCallback, VolumeListener,
				   Refreshable, NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener,
				   VolumesFragment.VolumeActionListener, ConnectivityReceiver.ConnectivityListener
{

	/**
	 * Each ID is taken from AppUtils.nextUniqueRequestCode when the class loads. onActivityResult
	 * tells results apart only by comparing the request code against these values, so two equal
	 * codes would send one kind of result down the other kind's branch.
	 */
	private static final int newsLoaderId    = AppUtils.nextUniqueRequestCode();
	public static final  int purchaseLoaderId = AppUtils.nextUniqueRequestCode();
	/**
	 * Sent by sendPurchasesChangedBroadcast through LocalBroadcastManager. The purchaseReceiver
	 * below does not list this action in its filter, so this activity does not react to its own
	 * broadcast.
	 */
	public static final String PURCHASES_CHANGED_ACTION = RootActivity.class.getName() + ".ACTION_PURCHASES_CHANGED";
	private static final int billingRequestCode = AppUtils.nextUniqueRequestCode();
	private static final int permissionRequestCode = AppUtils.nextUniqueRequestCode();
	private static final int newsRequestCode    = AppUtils.nextUniqueRequestCode();
	public  static final int themeRequestCode    = AppUtils.nextUniqueRequestCode();
	public  static final int restartRequestCode    = AppUtils.nextUniqueRequestCode();
	public  static final int extrasRequestCode    = AppUtils.nextUniqueRequestCode();
	private static final int safRequestCode    = AppUtils.nextUniqueRequestCode();
	/**
	 * Static, so it outlives this activity instance. unmountAllVolumes sets it and nothing in this
	 * class clears it, so only the first exit request of the process starts an unmount-all. The
	 * process then ends through System.exit once all unmounting finishes.
	 */
	private static boolean exitInProgress = false;

	/**
	 * Replaced as a whole, never edited in place, by applyPurchases and by state restore in
	 * onCreate. applyPurchases maps a null list to the shared empty list, so readers here iterate
	 * it without a null check.
	 */
	private List<Purchase2> purchaseItems = BillingConnector.EMPTY_PURCHASES;
	/**
	 * A BillingNoError object stands for "no error". The field can still become null, because
	 * onLoaderReset dispatches a null error and applyPurchases stores whatever error it receives.
	 * getActivePurchases and onSaveInstanceState both check for that null.
	 */
	private BillingError billingException = new BillingNoError();
	private NavigationView navigationView;
	private DrawerLayout drawerLayout;
	/**
	 * Set only when the SAF buttons are inflated in setupSafButtons. While it is null,
	 * updateSafButtonVisibility does nothing.
	 */
	private View safButton = null;
	/**
	 * True from processPendingResults until onSaveInstanceState. While it is false, most request
	 * codes in onActivityResult are queued instead of handled, because they touch fragments whose
	 * state may already be saved.
	 */
	private boolean resultsDeliverable = false;
	/**
	 * Filled lazily by loadFirstInstalledVersion. checkPurchaseDialogs parses its major version to
	 * decide whether to offer the full-pack dialog.
	 */
	private String firstInstalledVersion = null;
	/**
	 * FIFO queue. Results are replayed in the order they arrived, and the queue is flattened into
	 * the saved instance state so it survives recreation.
	 */
	private Queue<PendingActivityResult> pendingResults = new LinkedList<>();
	/**
	 * True between onResume and onPause. onVolumeClicked also clears it after handing a volume to
	 * another app, and onVolumeDetached acts only while it is true.
	 */
	private boolean resumed = false;
	/**
	 * Shows a progress message while USB attach or unmount runs. Its state is saved and restored
	 * along with the activity state.
	 */
	private final WatcherTaskList waitDialogManager = new WatcherTaskList(null);
	/**
	 * One dialog instance is reused for every fake-purchase broadcast; each broadcast only
	 * replaces its arguments before the delayed show.
	 */
	private final PurchaseDialog fakePurchaseDialog = new PurchaseDialog();
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread. It is used only by purchaseReceiver, so clearing all its callbacks
	 * affects nothing else.
	 */
	private final Handler mainHandler = new Handler();

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each "started" action shows a wait message and each "finished" action clears the
			// whole wait list. These action strings must match the filter registered in onCreate
			// and the intents sent elsewhere, such as the unmount-all callback in
			// createMountCallback.
			String action = intent.getAction();
			if( "ACTION_USB_ATTACHING_IS_STARTED".equals(action) ) {
				waitDialogManager.show(RootActivity.this, getString(R.string.filesystem_detect));
			} else if( "ACTION_USB_ATTACHING_IS_FINISHED".equals(action) ) {
				waitDialogManager.clear();
			} else if( "ACTION_UNMOUNTING_IS_STARTED".equals(action) ) {
				waitDialogManager.show(RootActivity.this, getString(R.string.waiting_unmount));
			} else if( "ACTION_UNMOUNTING_IS_FINISHED".equals(action) ) {
				waitDialogManager.clear();
			} else if( "ACTION_ALL_UNMOUNTING_IS_FINISHED".equals(action) ) {
				// Ends the app after every volume is unmounted. finish() runs first, and then a
				// Timer thread with zero delay calls System.exit(0), so the process is killed off
				// the main thread just after the finish request.
				waitDialogManager.clear();
				finish();
				new Timer().schedule(
						new TimerTask() {
							@Override
							public void run() {
								PluginLog.logDebug("--- Going to kill " + getPackageName() + " process");
								System.exit(0);
							}
						},
						0);
			}
		}
	};

	private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Marks the billing loader's content as changed. A started loader then reloads at
			// once, and a stopped one reloads when it next starts; the new result arrives through
			// purchaseLoaderCallbacks.
			if ("ACTION_NEED_TO_UPDATE_PURCHASES".equals(action)) {
				Loader<?> loader = getSupportLoaderManager().getLoader(purchaseLoaderId);
				if (loader != null && loader instanceof BillingLoader) {
					loader.onContentChanged();
				}
			} else if ("ACTION_FOUND_FAKE_PURCHASES".equals(action)) {
				// Cancels any show still waiting from an earlier broadcast, so a burst of
				// broadcasts within 50 ms ends in a single show that uses the last arguments.
				mainHandler.removeCallbacksAndMessages(null);
				Bundle args = new Bundle();
				args.putString("ARG_PURCHASE_TYPE", intent.getStringExtra("EXTRA_PURCHASE_TYPE"));
				args.putString("ARG_ORDER_ID", intent.getStringExtra("EXTRA_ORDER_ID"));
				fakePurchaseDialog.setArguments(args);
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The isAdded check keeps the single shared dialog instance from being
						// shown twice. If it is already showing, the new arguments are stored but
						// the dialog on screen is not shown again.
						if (!fakePurchaseDialog.isAdded()) {
							fakePurchaseDialog.show(getSupportFragmentManager(), PurchaseDialog.class.toString());
						}
					}
				}, 50);
			}
		}
	};

	/**
	 * The news counter loader's result is not applied directly. It is sent as a pending result
	 * with newsRequestCode, and onActivityResult shows the nav_news menu item only when the count
	 * is nonzero. For example, a count of 3 shows it and a count of 0 hides it.
	 */
	private final LoaderManager.LoaderCallbacks<Integer> newsLoaderCallbacks =
			new LoaderManager.LoaderCallbacks<Integer>()
			{

				@NonNull
				@Override
				public Loader<Integer> onCreateLoader(int id, Bundle args)
				{
					return NewsHelper.createCounter(RootActivity.this);
				}

				@Override
				public void onLoadFinished(Loader<Integer> loader, Integer data)
				{
					Bundle args = new Bundle(1);
					args.putInt("ARG_NEWS_COUNT", data);
					AppUtils.startPendingResultSimple(RootActivity.this, "UPDATE_NEWS_ITEM",
													 newsRequestCode, args, false);
				}

				@Override
				public void onLoaderReset(Loader<Integer> loader)
				{
				}
			};

	/**
	 * Concrete loader callbacks that only supply the activity; all the billing handling lives in
	 * the static PurchaseLoaderCallbacks class.
	 */
	private final LoaderManager.LoaderCallbacks<PurchaseResult> purchaseLoaderCallbacks =
			new PurchaseLoaderCallbacks()
			{
				@Override
				protected Activity getActivity()
				{
					return RootActivity.this;
				}
			};

	/**
	 * Called only on television devices from onCreate, to hide the bug report entry in the drawer.
	 */
	private void hideBugReportMenuItem() {
		Menu menu = navigationView.getMenu();
		MenuItem item = menu.findItem(R.id.nav_bug_report);
		item.setVisible(false);
	}

	/**
	 * Inflates the SAF buttons into saf_container only when SAF is enabled and the container is a
	 * ViewGroup, then wires both buttons to one shared listener. onResume removes the previous
	 * saf_menu view before calling this again, so repeated calls do not stack copies of the
	 * buttons.
	 */
	private void setupSafButtons() {
		View safContainer = findViewById(R.id.saf_container);
		View attachSafButton = null;
		View pickSafButton = null;

		if (SafChecker.isEnabled(this)
				&& (safContainer instanceof ViewGroup)) {
				getLayoutInflater().inflate(R.layout.saf_buttons, (ViewGroup) safContainer);
				safButton = findViewById(R.id.saf_menu);
				pickSafButton = findViewById(R.id.saf_pick_file);
				attachSafButton = findViewById(R.id.saf_manual_attach);

		}

		View.OnClickListener listener = new SafButtonClickListener();
		if (pickSafButton != null) {
			pickSafButton.setOnClickListener(listener);
		}
		if (attachSafButton != null) {
			attachSafButton.setOnClickListener(listener);
		}

		// With an empty content frame there is no screen yet to judge by, so the menu button is
		// simply shown. Otherwise visibility follows the current screen.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if(null == fragment) {
			if (null != safButton) {
				PluginLog.logDebug("mSafButton.setVisibility(View.VISIBLE)");
				safButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			updateSafButtonVisibility(fragment);
		}
	}

	/**
	 * A mount counts as "freemiumUsed" only when a purchase matches the volume's product type and
	 * that purchase is in the PURCHASED state; "mountEventList" is recorded for every mount. The
	 * mount starts before storage permission is checked. If permission is missing, the answer
	 * comes back in onRequestPermissionsResult.
	 */
	private void mountVolume(@NonNull VolumeInfo info, VolumeActions.Callback callback) {
		Purchase2   purchase     = VolumeTypeNames.findPurchase(purchaseItems, VolumeTypeNames.getProductType(info));
		if (purchase != null) {
			PurchaseState actualState = purchase.getPurchaseState();
			if(actualState.equals(PurchaseState.PURCHASED)) {
				AppRateManager.getInstance(this).registerEvent2("freemiumUsed");
			}
		}
		AppRateManager.getInstance(this).registerEvent2("mountEventList");
		VolumeActions.mount(info, false, callback, this);
		if( !RequestPermissionActivity.hasStoragePermission(this) )
			requestPermissions(new String[]{RequestPermissionActivity.getStoragePermission(this)},
					RequestPermissionActivity.PERMISSION_REQUEST_CODE);
	}

	@SuppressWarnings("unchecked")
	private void applyPurchases(List<Purchase2> items, BillingError exception)
	{
		// Stores the new billing state and then pushes it to each open screen.
		// executePendingTransactions makes recently committed fragments findable by tag before
		// they are looked up.
		purchaseItems = (null == items ? BillingConnector.EMPTY_PURCHASES : items);
		AppRateManager.getInstance(this).setListeners(purchaseItems);
		billingException = exception;

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.executePendingTransactions();
		Fragment fragment = fragmentManager.findFragmentByTag(FullPackDialog.TAG);
		if (fragment instanceof DialogFragment)
		{
			// The open full-pack dialog is dismissed when a FULLPACK purchase is in the list and
			// isCoveredBy returns false for it.
			Purchase2 fullPack = VolumeTypeNames.findPurchase(purchaseItems, ProductType.FULLPACK);
			if ((null != fullPack) && !VolumeTypeNames.isCoveredBy(purchaseItems, fullPack))
			{
				((DialogFragment) fragment).dismiss();
			}
		}

		ProductType froceRefresh = null;

		fragment = fragmentManager.findFragmentByTag(TrialFragment.fragmentTag);
		if( fragment instanceof BillingFragment)
		{
			BillingFragment bf = (BillingFragment)fragment;
			bf.setPurchaseState(purchaseItems, exception);
			// Remembers the trial fragment's product type only when the new list contains that
			// type. Further down, the volumes screen then re-runs onResult with a null path for
			// each volume type of that product, which can mount the matching volume.
			froceRefresh = bf.getSpecificPurchaseItem();
			if(VolumeTypeNames.hasProductType(purchaseItems, froceRefresh))
				bf.refreshItems();
			else froceRefresh = null;
		}

		// The lookup works because showFragment tags every screen with its class name.
		VolumesFragment volumeFragment = (VolumesFragment) fragmentManager.findFragmentByTag(VolumesFragment.class.getName());
		if( volumeFragment != null )
		{
			volumeFragment.setEnabler(getPurchaseSource());
			volumeFragment.showBillingException(billingException);

			if(null != froceRefresh) {
				for(VolumeInfo.VolumeType vt : VolumeTypeNames.getVolumeTypes(froceRefresh)) {
					onResult(vt, null);
				}
			}
		}

		PurchaseFragment purchaseFragment = (PurchaseFragment) fragmentManager.findFragmentByTag(PurchaseFragment.class.getName());
		if( purchaseFragment != null )
		{
			purchaseFragment.updateBillingException(billingException);
			// The purchases screen is refreshed with the full pack, the leaf purchases and the raw
			// list, all derived from the state just stored.
			purchaseFragment.setItems(findFullPack(), getSupportedPurchases(), purchaseItems);
		}

		// Runs last so any dialog it decides to show sees the final purchase state and the dialogs
		// dismissed above.
		checkPurchaseDialogs();
	}

	/**
	 * Forwards sign-in or start-activity results to the trial screen only when it is a
	 * BillingFragment and extras exist; otherwise the result is dropped.
	 */
	private void deliverResultToFragment(int requestCode, Bundle extras)
	{
		Fragment fragment = getTrialFragment();
		if( (fragment instanceof BillingFragment) && (extras != null) )
		{
			((BillingFragment) fragment).onSignInCallback(requestCode, extras);
		}
	}

	/**
	 * Allows at most one fragment per class, because the class name is the tag. A first screen in
	 * an empty frame gets no back stack entry. Example: volumes, then settings (entry "Settings"),
	 * then about (entry "About"). Choosing settings again pops back to the "Settings" entry and
	 * shows settings. Choosing volumes finds no entry for it, so the whole stack is popped and
	 * volumes shows again. If the fragment is already added, the passed instance is discarded.
	 */
	private void showFragment(Fragment fragment)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		fragmentManager.executePendingTransactions();

		String tag = fragment.getClass().getName();

		Fragment existingFragment = fragmentManager.findFragmentByTag(tag);

		if( existingFragment == null )
		{
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, fragment, tag);

			// Only screens that replace another one go on the back stack, so back from the first
			// screen does not leave an empty frame.
			if(null != fragmentManager.findFragmentById(R.id.content_frame))
				fragmentTransaction.addToBackStack(tag);

			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();

			// Only newly created screens are tracked; screens reached again through back stack
			// pops are not.
			new AnalyticsBuilder()
					.withContext(this)
					.trackScreen(this,
								 fragment.getClass().getSimpleName(),
								 tag);
		} else if( !existingFragment.isAdded() && !fragmentManager.popBackStackImmediate(tag, 0) ) {
			while( fragmentManager.getBackStackEntryCount() > 0 ) {
				fragmentManager.popBackStackImmediate();
			}
		}
	}

	private void selectAboutNavItem()
	{
		// Routes through onNavigationItemSelected so the checked drawer item and the shown screen
		// stay in step, and the drawer closes.
		navigationView.setCheckedItem(R.id.nav_about);
		MenuItem selectedItem = navigationView.getMenu().findItem(R.id.nav_about);
		onNavigationItemSelected(selectedItem);
	}

	private void selectTitledNavItem()
	{
		navigationView.setCheckedItem(R.id.nav_titled);
		MenuItem selectedItem = navigationView.getMenu().findItem(R.id.nav_titled);
		onNavigationItemSelected(selectedItem);
	}

	private void showPurchasesScreen(boolean byPurchasesMenuItem)
	{
		// The purchases screen is built from the current billing state. If a PurchaseFragment
		// already exists, showFragment ignores this new instance, and applyPurchases keeps the
		// existing one up to date. The flag is true from the menu and the one-time "sorry"
		// sequence, and false from a trial notification.
		if (navigationView != null) {
			navigationView.setCheckedItem(R.id.nav_purchases);
			showFragment(PurchaseFragment.newInstance(this.getString(R.string.purchases), billingException,
					findFullPack(), getSupportedPurchases(), getActivePurchases(), byPurchasesMenuItem));
		}
	}

	private void selectOptionsNavItem()
	{
		navigationView.setCheckedItem(R.id.nav_options);
		MenuItem selectedItem = navigationView.getMenu().findItem(R.id.nav_options);
		onNavigationItemSelected(selectedItem);
	}

	private void selectVolumesNavItem()
	{
		// Unlike the other select helpers, this one tolerates a null navigationView.
		if (navigationView != null) {
			navigationView.setCheckedItem(R.id.nav_volumes);
			MenuItem selectedItem = navigationView.getMenu().findItem(R.id.nav_volumes);
			onNavigationItemSelected(selectedItem);
		}
	}

   	private void updateSafButtonVisibility(Fragment fragment)
   	{
		// The SAF menu button is shown only on the volumes screen. Nothing changes when the
		// fragment or button is null or the flavor is not SAF.
		if (!(null == fragment || null == safButton || !AppUtils.isSafFlavor())) {
			if (fragment instanceof VolumesFragment) {
				safButton.setVisibility(View.VISIBLE);
			} else {
				safButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When online, the trial notification is refreshed, and the trials are refreshed as well only
	 * if refreshAndNotify returns true. When offline, the activity registers for connectivity
	 * changes and checks again later.
	 */
	private void checkConnectivity() {
		if(AppUtils.isNetworkConnected(this)) {
			if(trial2.TrialNotifier.refreshAndNotify(this)) {
				trial2.TrialNotifier.refreshTrials(this);
			}
		} else
			ConnectivityReceiver.addListener(this, this);
	}

	@Override
	public void onConnectivityChanged() {
		// Unregisters before checking again, so a check that is still offline registers a new
		// listener instead of relying on the old one.
		ConnectivityReceiver.removeListener(this, this);
		checkConnectivity();
	}

	/**
	 * Toggles the visibility of the whole nav_news menu item.
	 */
	private void setNewsBadgeVisible(boolean visible)
	{
		Menu menu = navigationView.getMenu();
		MenuItem item = menu.findItem(R.id.nav_news);

		item.setVisible(visible);
	}

	/**
	 * Cancels the trial in the open trial screen when the volume types reported by the volumes
	 * screen no longer include that screen's product type. A null list changes nothing.
	 */
	private void notifyVolumeTypesChanged(List<ProductType> types)
	{
		Fragment fragment = getTrialFragment();
		if( (fragment instanceof BillingFragment) && (null != types) )
		{
			if( !types.contains(((BillingFragment) fragment).getSpecificPurchaseItem()) )
			{
				((BillingFragment) fragment).cancelTrial();
			}
		}
	}

	/**
	 * Static, so code without a RootActivity instance can post the purchases-changed action.
	 */
	public static void sendPurchasesChangedBroadcast(Context context)
	{
		Intent intent = new Intent(PURCHASES_CHANGED_ACTION);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();

		// Replays queued results here, where fragments are resumed and state is no longer saved,
		// so the handlers can touch fragments.
		processPendingResults();
	}

	@Override
	public void onVolumeClicked(VolumeInfo info)
	{
		// Opens the volume path in the app with the package named above. On success, resumed is
		// cleared, so detach events that arrive while that app is in front are ignored until
		// onResume.
		String totalCommanderPackage = "com.ghisler.android.TotalCommander";
		if(AppUtils.openZipInApp(this, totalCommanderPackage, info.getPath()))
			resumed = false;
	}

	@SuppressWarnings("RedundantStringToString")
	@Override
	public void onResult(VolumeInfo.VolumeType type, String filePath)
	{
		// Finds the volume by type and path in the volumes screen and mounts it the same way a
		// user tap would. applyPurchases passes a null path here.
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.executePendingTransactions();
		Fragment fragment = fragmentManager.findFragmentByTag(VolumesFragment.class.getName());

		VolumeInfo volumeInfo = (((VolumesFragment)fragment).findVolume(type, filePath));
		if( null != volumeInfo ) {
			mountVolumeFromUser(volumeInfo);
		}
	}

	@SuppressWarnings("RedundantStringToString")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		// Each branch builds a fresh screen captioned with the item's title, and showFragment
		// drops it if one of that class is already added. The bug report opens as a dialog outside
		// the content frame.
		if( item.getItemId() == R.id.nav_volumes ) {
			showFragment(
					VolumesFragment.newInstance(
							item.getTitle().toString(),
							billingException,
							getPurchaseSource()));
		}
		else if( item.getItemId() == R.id.nav_settings ) {
			showFragment(SettingsFragment.newInstance(item.getTitle().toString()));
		}
		else if( item.getItemId() == R.id.nav_html_info_dialog ) {
			showFragment(HtmlInfoDialog.newInstance(item.getTitle().toString()));
		} else if( item.getItemId() == R.id.nav_about ) {
			showFragment(AboutFragment.newInstance(item.getTitle().toString()));
		} else if( item.getItemId() == R.id.nav_bug_report ) {
			BugReportFragment.show(getSupportFragmentManager());
		} else if( item.getItemId() == R.id.nav_html_info ) {
			showFragment(HtmlInfoFragment.newInstance(item.getTitle().toString()));
		} else if( item.getItemId() == R.id.nav_html ) {
			showFragment(HtmlFragment.newInstance(item.getTitle().toString()));
		} else if( item.getItemId() == R.id.nav_purchases ) {
			showPurchasesScreen(true);
		} else if( item.getItemId() == R.id.nav_news ) {
			showFragment(NewsHelper.createListFragment(item.getTitle().toString()));
		}else if( item.getItemId() == R.id.nav_options ) {
			showFragment(OptionsFragment.newInstance(item.getTitle().toString()));
		} else if( item.getItemId() == R.id.nav_titled ) {
			showFragment(TitledFragment.newInstance(item.getTitle().toString()));
		}
		
		// The drawer closes and true is returned for every item, even one that matches no branch.
		drawerLayout.closeDrawer(GravityCompat.START);
		
		return true;
	}

	@Override
	public void refresh()
	{
		// Setting this flag makes checkPurchaseDialogs skip its initial dialogs for a user with no
		// purchase.
		getDefaultPreferences().edit().putBoolean("INITIAL_DLG_SEQUENCE_EXECUTED", true).apply();
	}

	@Override
	public void onVolumeLongClicked(VolumeInfo info)
	{
		// The same hint is shown for every volume, keyed by the message id string.
		MessageDialog.newForMessageId(getSupportFragmentManager(), "UNSUPPORTED_FS_HINT", R.string.not_supported_browse_hint);
	}

	@Override
	public void onPurchaseFound(Purchase2 purchase)
	{
		// Hands the purchase to the billing loader to start the purchase flow; nothing happens if
		// there is no loader of that type.
		BillingLoader loader;
		if( (loader = getBillingLoader()) != null )
		{
			loader.purchase(this, purchase);
		}
	}

	/**
	 * Link type 1 opens the options screen. Any other value opens the titled screen.
	 */
	@Override
	public void openBillingLink(int linkType)
	{
		if( linkType == 1 )
		{
			selectOptionsNavItem();
		} else
		{
			selectTitledNavItem();
		}
	}

	public void unmountAllVolumes()
	{
		// Unmounts once per process. The callback gets a null volume, so success sends no
		// volumes-changed broadcast, only ACTION_ALL_UNMOUNTING_IS_FINISHED, which usbReceiver
		// turns into finish and process exit.
		if( !exitInProgress )
		{
			exitInProgress = true;
			VolumeActions.unmountAll(getApplication(), createMountCallback(null));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		BillingLoader loader = getBillingLoader();
		// Nur wenn die Loader Result Intent nicht konsumiert wurde, wird die Intent weiterverarbeitet.
		if( (loader == null) || !loader.handleActivityResult(this, requestCode, resultCode, data) ) {
			// Many of these request codes come from AppUtils.startPendingResultSimple calls made
			// by the loaders, the permission callback and onRestart, not only from real child
			// activities. The news, bug report, theme, extras, restart and SAF branches act at
			// once even while results are not deliverable; the others queue.
			if( requestCode == billingRequestCode ) {
				if( resultsDeliverable ) {
					if( data != null ) {
						// When billing is unsupported, the current purchase list is kept and only
						// the error is replaced.
						BillingError exception = (BillingError) data.getSerializableExtra("ARG_BILLING_EXCEPTION");
						applyPurchases(exception instanceof UnsupportedBillingException
								? purchaseItems
								: (List<Purchase2>) data.getSerializableExtra("ARG_PURCHASE_ITEMS"), exception);
					}
				} else {
					pendingResults.add(new PendingActivityResult(requestCode, resultCode, data));
				}
			} else if( requestCode == VolumesFragment.volumesRequestCode ) {
				if( resultsDeliverable ) {
					// The volumes screen reports its product types, which can cancel a trial that
					// no longer matches.
					List<ProductType> types = (List<ProductType>) data.getSerializableExtra("ARG_VOLUME_TYPES");
					notifyVolumeTypesChanged(types);
				} else {
					pendingResults.add(new PendingActivityResult(requestCode, resultCode, data));
				}
			} else if( requestCode == newsRequestCode ) {
				setNewsBadgeVisible(0 != data.getIntExtra("ARG_NEWS_COUNT", 0));
			} else if (requestCode == BugReportFragment.REQUEST_SEND) {
				Fragment frag = getSupportFragmentManager().findFragmentByTag(BugReportFragment.DIALOG_TAG);
				if (null != frag) {
					frag.onActivityResult(requestCode, resultCode, data);
				}
			} else if( requestCode == TrialFragment.permissionRequestCode ) {
				if( resultsDeliverable ) {
					TrialFragment.deliverPendingResults(getSupportFragmentManager(), data.getExtras());
				} else {
					pendingResults.add(new PendingActivityResult(requestCode, resultCode, data));
				}
			} else if( requestCode == TrialFragment.startActivityRequestCode || requestCode == TrialFragment.signInRequestCode) {
				if( resultsDeliverable ) {
					deliverResultToFragment(requestCode, data.getExtras());
				} else {
					pendingResults.add(new PendingActivityResult(requestCode, resultCode, data));
				}
			} else if (requestCode == RootActivity.permissionRequestCode) {
				if (resultsDeliverable) {
					// A missing extra defaults to -1, which is not PERMISSION_GRANTED (0), so a
					// result without it is treated as denied.
					int result = data.getIntExtra("EXTRA_PERMISSION_RESULT", -1);
					if (result != PackageManager.PERMISSION_GRANTED) {
						String permission = RequestPermissionActivity.getStoragePermission(this);
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
							// User selected 'Don't ask again' option.
							ErrorDialog.show(getSupportFragmentManager(), ErrorDialog.ErrorType.noWriteExternalStoragePermission);
						}
					}
				} else {
					pendingResults.add(new PendingActivityResult(requestCode, resultCode, data));
				}
			} else if (requestCode == RootActivity.themeRequestCode) {
				// Shows the titled screen on unsupported builds and the about screen otherwise.
				if(AppUtils.isUnsupported())
					selectTitledNavItem();
				else
					selectAboutNavItem();
			} else if (requestCode == RootActivity.extrasRequestCode) {
				// Sends the extras to every live fragment that implements WatcherListener.
				// Detached, removing or not-added fragments are skipped.
				for (Fragment fragment : getSupportFragmentManager().getFragments()) {
					if (	(null != fragment)
							&& 	!fragment.isDetached()
							&& 	!fragment.isRemoving()
							&& 	fragment.isAdded()
							&& 	(fragment instanceof WatcherTasks.WatcherListener) )
						((WatcherTasks.WatcherListener)fragment).onWatcherEvent(data.getExtras());
				}
			} else if (requestCode == RootActivity.restartRequestCode) {
				// Forwards the restart pseudo-result posted by onRestart to every live fragment.
				for (Fragment fragment : getSupportFragmentManager().getFragments()) {
					if (	(null != fragment)
							&& 	!fragment.isDetached()
							&& 	!fragment.isRemoving()
							&& 	fragment.isAdded() )
						fragment.onActivityResult(requestCode, resultCode, data);
				}
			} else if (requestCode == RootActivity.safRequestCode) {
				// Opens the picked document only on RESULT_OK; a cancelled picker is ignored.
				if (resultCode == Activity.RESULT_OK) {
					NotificationUtils.openLink(this, data);
				}
			} else {
				// Request codes not listed here go to the default handling in the superclass.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// An open drawer takes the back press first.
		if( drawer.isDrawerOpen(GravityCompat.START) ) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			Fragment fragmentTop = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// If the top screen implements Availability and reports itself available, the press is
			// ignored here. On the volumes screen, back confirms exit when the option is on and a
			// volume is mounted; otherwise it unmounts everything, which ends the process. Other
			// screens get the default back behavior.
			if( (null == fragmentTop)
					|| !(fragmentTop instanceof Availability)
					|| !((Availability)fragmentTop).isAvailable() ) {
				if (fragmentTop instanceof VolumesFragment)
				{
					if (ExitConfirmDialog.shouldShowOnExit(this)
							&& ((VolumesFragment)fragmentTop).hasMountedVolume())
						ExitConfirmDialog.showIn(this.getSupportFragmentManager());
					else
					{
						unmountAllVolumes();
					}
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	@SuppressWarnings("RedundantStringToString")
	@Override
	public void onBackStackChanged()
	{
		// Syncs the checked drawer item with the visible screen by matching the screen's "caption"
		// argument to the menu titles; the first match wins. Screens without arguments keep the
		// current check.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if( fragment != null ) {
			Bundle args = fragment.getArguments();
			if( args != null ) {
				Menu menu = navigationView.getMenu();
				String fragmentCaption = args.getString("caption");
				for( int i = 0; i < menu.size(); i++ ) {
					if( TextUtils.equals(menu.getItem(i).getTitle(), fragmentCaption) ) {
						navigationView.setCheckedItem(menu.getItem(i).getItemId());
						break;
					}
				}
			}
			updateSafButtonVisibility(fragment);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Unsupported builds skip both agreement screens. Otherwise the privacy policy comes
		// first, then the EULA, and each replaces this activity until it has been accepted.
		if(!AppUtils.isUnsupported()) {
			if(!AppUtils.hasAgreedPrivacyPolicy(this)) {
				Intent intent = new Intent(this, AgreementPrivacyPolicyActivity.class);
				startActivity(intent);
				finish();
				return;
			} else if(!AppUtils.hasAgreedEula(this)){
				Intent intent = new Intent(this, AgreementEULAActivity.class);
				startActivity(intent);
				finish();
				return;
			}
		}

		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		DeviceUtils.init(this, defaultPreferences);
		new AnalyticsBuilder()
				.withContext(this)
				.setProperty("device_type", getDeviceType());

		StartupGuard.fetchRemoteConfig(this);

		createNotificationChannel();

		boolean traceLogEnabled = defaultPreferences.getBoolean("debug_trace_logs", false);
		PluginLog.setEnabled(traceLogEnabled);

		// Restores billing state. A missing error becomes BillingNoError, which matches
		// onSaveInstanceState leaving the key out when the error is null.
		if( null != savedInstanceState ) {
			Serializable tempPurchaseItem = savedInstanceState.getSerializable("ARG_PURCHASE_ITEMS");
			if( tempPurchaseItem instanceof List ) {
				purchaseItems = (List<Purchase2>) tempPurchaseItem;
			} else if( null == tempPurchaseItem ) {
				purchaseItems = BillingConnector.EMPTY_PURCHASES;
			}
			Serializable tempBillingException = savedInstanceState.getSerializable("ARG_BILLING_EXCEPTION");
			if( tempBillingException instanceof BillingError ) {
				billingException = (BillingError) tempBillingException;
			} else if( null == tempBillingException ) {
				billingException = new BillingNoError();
			}

			int[] requestCodes = savedInstanceState.getIntArray("ARG_PENDING_QUEUE_REQ_CODES");
			int[] resultCodes  = savedInstanceState.getIntArray("ARG_PENDING_QUEUE_RES_CODES");
			Parcelable[] dataS = savedInstanceState.getParcelableArray("ARG_PENDING_QUEUE_DATA");
			int capacity = 0;
			// Only as many entries as the shortest array are restored. For example, 3 request
			// codes, 3 result codes and 2 data entries give 2 results. Entries whose data is not
			// an Intent are skipped, so queued results that had null data do not survive
			// recreation.
			if( null == requestCodes || null == resultCodes || null == dataS ) capacity = 0;
			else capacity = Math.min(requestCodes.length, Math.min(resultCodes.length, dataS.length));
			if( capacity > 0 ) {
				pendingResults = new LinkedList<PendingActivityResult>();
				for( int idx=0; idx<capacity; idx++ ) {
					Parcelable data = dataS[idx];
					if( !(data instanceof Intent) ) continue;
					pendingResults.add(
						new PendingActivityResult(requestCodes[idx], resultCodes[idx], (Intent)data));
				}
			}
			waitDialogManager.restoreState(savedInstanceState);
		}

		AppRateManager.getInstance(this).registerEvent2("appStartEventList");

		IntentFilter filterUsbWatcher = new IntentFilter();
		filterUsbWatcher.addAction("ACTION_USB_ATTACHING_IS_STARTED");
		filterUsbWatcher.addAction("ACTION_USB_ATTACHING_IS_FINISHED");
		filterUsbWatcher.addAction("ACTION_UNMOUNTING_IS_STARTED");
		filterUsbWatcher.addAction("ACTION_UNMOUNTING_IS_FINISHED");
		filterUsbWatcher.addAction("ACTION_ALL_UNMOUNTING_IS_FINISHED");
		// Register local watcher
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(usbReceiver, filterUsbWatcher);

		IntentFilter filterPurchaseChanges = new IntentFilter();
		filterPurchaseChanges.addAction("ACTION_NEED_TO_UPDATE_PURCHASES");
		filterPurchaseChanges.addAction("ACTION_FOUND_FAKE_PURCHASES");
		// Register receiver for changing purchases
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(purchaseReceiver, filterPurchaseChanges);

		setContentView(R.layout.activity_root);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle drawerToggle;
		// On television devices the opened drawer requests focus, so D-pad navigation starts
		// inside it.
		if (AppUtils.isTelevision(this))
			drawerToggle = new ActionBarDrawerToggle(this,
					drawerLayout,
					toolbar,
					R.string.drawer_open,
					R.string.drawer_close) {
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					drawerView.requestFocus();
				}
			};
		else
			drawerToggle = new ActionBarDrawerToggle(this,
					drawerLayout,
					toolbar,
					R.string.drawer_open,
					R.string.drawer_close);

		drawerLayout.addDrawerListener(drawerToggle);
		// Aligns the toggle icon with the drawer's current open state.
		drawerToggle.syncState();

		navigationView = findViewById(R.id.navigation_view);
		navigationView.setNavigationItemSelectedListener(this);
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// Done only on first creation. After recreation the fragment manager restores the screens.
		// The launch intent can pick a screen, with volumes as the fallback, and the news item
		// stays hidden until the counter reports.
		if( savedInstanceState == null ) {
			VolumeRepository.initialize(getApplicationContext());
			if(	!handleIntent(getIntent()) ){
				selectVolumesNavItem();
			}
			setNewsBadgeVisible(false);
		}

		if (AppUtils.isSafFlavor()) {
			setupSafButtons();
		}

		if (AppUtils.isTelevision(this))
			hideBugReportMenuItem();

		NotificationUtils.showNotification(getApplicationContext());
		// initLoader reuses an existing loader across recreation and, if it already has data,
		// delivers its last result again.
		getSupportLoaderManager().initLoader(purchaseLoaderId, null, this.purchaseLoaderCallbacks);
		if( NewsHelper.isNewsEnabled() ) {
			getSupportLoaderManager().initLoader(newsLoaderId, null, this.newsLoaderCallbacks);
		} else {
			setNewsBadgeVisible(false);
		}
		// Loaded before the replay below, because replayed billing results reach
		// checkPurchaseDialogs, which reads the first installed version.
		loadFirstInstalledVersion();
		// Replays results restored from the saved state and sets resultsDeliverable.
		this.processPendingResults();
		// Installs the alarm callback before checkConnectivity may refresh trials.
		trial2.TrialNotifier.setListener(UpdateServerReceiver.alarmCallback);
		checkConnectivity();
		NewsAgreementDialog.showIfNeeded(this);
		ImageLoadTask.load(this, DrawableIds.startup_image);
	}

	/**
	 * NotificationChannel needs API 26 or later. Creating a channel whose id already exists only
	 * updates its name and description, so running this on every create is harmless.
	 */
	private void createNotificationChannel() {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String notificationChannelId = getString(R.string.tc_notification_channel_id);
		String channelCaption = getString(R.string.tc_notification_channel_caption);
		NotificationChannel notificationChannel =
				new NotificationChannel (
						notificationChannelId,
						channelCaption,
						android.app.NotificationManager.IMPORTANCE_HIGH);

		notificationManager.createNotificationChannel(notificationChannel);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(usbReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(purchaseReceiver);
		// Removes any wait dialog tasks so none outlive the activity.
		waitDialogManager.clear();

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles USB or notification intents while the activity is already running. An unknown
		// action leaves the current screen unchanged.
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Only the first grant result is used. It is turned into a pending result with this
		// class's permissionRequestCode, so it follows the same queue-or-deliver path in
		// onActivityResult. An empty result array, as from a cancelled request, is dropped.
		if (requestCode == RequestPermissionActivity.PERMISSION_REQUEST_CODE) {
			if (grantResults.length > 0) {
				Bundle args = new Bundle(1);
				args.putInt("EXTRA_PERMISSION_RESULT", grantResults[0]);
				AppUtils.startPendingResultSimple(this, "ACTION_WRITE_EXTERNAL_STORAGE_NEEDED", RootActivity.permissionRequestCode, args, false);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Posted to the main looper so the restart pseudo-result is sent after onRestart returns;
		// onActivityResult then forwards it to every live fragment.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Bundle args = new Bundle();
				AppUtils.startPendingResultSimple(	RootActivity.this,
													"ACTION_ACTIVITY_RESTARTED",
													RootActivity.restartRequestCode,
													args,
													false);
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
		// Removes the old menu button before setupSafButtons inflates a new set, so buttons are
		// not duplicated each time the activity resumes.
		if (AppUtils.isSafFlavor() && SafChecker.isEnabled(this)) {
			View safContainer = findViewById(R.id.saf_container);
			View menuSafButton = findViewById(R.id.saf_menu);
			if ( (safContainer instanceof ViewGroup) && (null != menuSafButton)) {
				((ViewGroup)safContainer).removeView(menuSafButton);
			}
			setupSafButtons();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves the purchase list and the error, the error only when it is non-null, to match the
		// restore logic in onCreate.
		outState.putSerializable("ARG_PURCHASE_ITEMS",
				AppUtils.toSerializableList(purchaseItems));
		if( null != billingException ) {
			outState.putSerializable("ARG_BILLING_EXCEPTION", billingException);
		}
		// From here on, incoming results are queued. The queue is flattened into three parallel
		// arrays indexed alike, so entry i of each array describes the same result.
		resultsDeliverable = false;
		int capacity = pendingResults.size();
		if( capacity > 0 ) {
			int[] requestCodes = new int[capacity];
			int[] resultCodes = new int[capacity];
			Intent[] datas = new Intent[capacity];
			int idx = 0;
			for( PendingActivityResult element : pendingResults ) {
				requestCodes[idx] = element.getRequestCode();
				resultCodes[idx] = element.getResultCode();
				datas[idx] = element.getIntent();
				++idx;
			}
			outState.putIntArray("ARG_PENDING_QUEUE_REQ_CODES", requestCodes);
			outState.putIntArray("ARG_PENDING_QUEUE_RES_CODES", resultCodes);
			outState.putParcelableArray("ARG_PENDING_QUEUE_DATA", datas);
		}

		waitDialogManager.saveState(outState);
		// showPending runs only when the wait list reports an active task.
		if( waitDialogManager.hasActive() ) waitDialogManager.showPending(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checks Play services on every start; onStop dismisses the dialog that this check may
		// show.
		StartupGuard.checkPlayServices(this);
		// In test mode, the configured test packages are attached automatically on each start.
		if (TestModeSettingsFragment.isTestModeEnabled(getApplicationContext()))
			SelectVolumeImageActivity.autoAttachDevices(TestModeSettingsFragment.getTestPackages(getApplicationContext()));
	}

	@Override
	protected void onStop() {
		StartupGuard.dismissPlayServicesDialog(this);
		super.onStop();
	}

	@Override
	public void onVolumeDetached(VolumeInfo info) {
		// Works on a local copy so the field itself is left unchanged. A detach event is ignored
		// when the activity is not resumed or the trial screen is present.
		boolean resumed = this.resumed;
		FragmentManager fragmentManager = getSupportFragmentManager();
		if( resumed ) {
			fragmentManager.executePendingTransactions();
			Fragment frag = fragmentManager.findFragmentByTag(TrialFragment.fragmentTag);
			if( null != frag ) {
				resumed = false;
			}
		}
		if( resumed ) {
			// A mounted volume is unmounted. An unmounted volume that no purchase owns gets the
			// trial dialog with the free trial items and a freemium bundle. An owned, unmounted
			// volume is mounted.
			if( info.isMounted() ) {
				VolumeActions.unmount(getApplicationContext(), info, createMountCallback(info));
			} else if( !VolumeTypeNames.isVolumeOwned(purchaseItems, info) ) {
				List<VolumeTrialItem> freeItems = TrialLoaderCallbacks.fetchAllItems(this, true, false, info.getType());
				BillingFragment billingFragment = new BillingFragment();
				ProductType fullpack = ProductType.FULLPACK;
				ProductType trialType = VolumeTypeNames.getProductType(info);
				
				TrialFragment.showTrialDialog(
					fragmentManager,
					billingFragment,
					purchaseItems,
					billingException,
					trialType,
					fullpack,
					freeItems,
					info.getPath(),
					FreemiumPolicy.createFreemiumBundle(info));
			} else {
				mountVolumeFromUser(info);
			}
		}
	}

	public void mountVolumeFromUser(VolumeInfo info)
	{
		mountVolume(info, createMountCallback(info));
	}

	/**
	 * On success, a non-null volume sends a volumes-changed broadcast, and an unmount-all sends
	 * ACTION_ALL_UNMOUNTING_IS_FINISHED, which usbReceiver handles. Errors are only turned into
	 * IOException and reported to analytics; no dialog is shown.
	 */
	private VolumeActions.Callback createMountCallback(final VolumeInfo info)
	{
		return new VolumeActions.Callback()
		{
			@Override
			public void onSuccess(VolumeActions.Operation operation)
			{
				boolean isUnmountAll = operation == VolumeActions.Operation.UNMOUNT_ALL;

				if( null != info )
					VolumesFragment.sendVolumesChangedBroadcast(RootActivity.this);

				if( isUnmountAll )
				{
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
						new Intent("ACTION_ALL_UNMOUNTING_IS_FINISHED"));
				}
			}

			@Override
			public void onError(StorageError error)
			{
				IOException exception =  error.toIOException();
				new AnalyticsBuilder()
						.withContext(RootActivity.this)
						.reportException(exception);
			}
		};
	}

	private void processPendingResults()
	{
		// Set before the loop so the replayed onActivityResult calls handle each result. With the
		// flag false they would queue the result again, and the loop would never empty.
		resultsDeliverable = true;

		PendingActivityResult result;
		while( !pendingResults.isEmpty() ) {
			result = pendingResults.poll();
			onActivityResult(result.getRequestCode(), result.getResultCode(), result.getIntent());
		}
	}

	private void loadFirstInstalledVersion() {
		// Read once per instance. If the key is missing, the default is returned and also written
		// back, so every later read returns the same value.
		if(null == firstInstalledVersion) {
			final String defaultVersion = "5.0.0.3";

			SharedPreferences settings = getPreferences("com.torvibex-software.tcplugin.settings");
			firstInstalledVersion = settings.getString("FirstInstalledVersion", null);
			if (null == firstInstalledVersion) {
				firstInstalledVersion = defaultVersion;

				settings.edit()
						.putString("FirstInstalledVersion", defaultVersion)
						.apply();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void checkPurchaseDialogs()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.executePendingTransactions();

		boolean isPurchased;
		ProductType[] suppProduct = { ProductType.NTFS, ProductType.EXFAT, ProductType.MACFS,
										ProductType.FAT32, ProductType.FULLPACK, ProductType.FORMER_NTFS_INAPP };
		// Only purchase types supported in this build count toward "purchased".
		Set<ProductType> activeTypes = EnumSet.copyOf(ProductTypeFilter.filterSupported(suppProduct));
		Set<Purchase2> activePurchases = new HashSet<>();

		// Any purchased item of a supported type counts here. The loop stops at the first one.
		for(Purchase2 el : purchaseItems) {
			if(null == el) continue;
			if(!activeTypes.contains(el.getType())) continue;
			if(PurchaseState.PURCHASED == el.getPurchaseState()) {
				activePurchases.add(el);
				break;
			}
		}
		isPurchased = !activePurchases.isEmpty();

		// Does nothing while any dialog fragment is showing, so these dialogs never stack on top
		// of another one.
		if (AppUtils.hasDialogFragment(fragmentManager)) {
			return;
		} else {
			SharedPreferences preferences = getDefaultPreferences();
			if (isPurchased) {
				// For a purchasing user who has the FORMER_NTFS_INAPP product, the purchases
				// screen is shown once; the flag then blocks it for good.
				if (!preferences.getBoolean("SORRY_DLG_SEQUENCE_EXECUTED", false)
						&& VolumeTypeNames.hasProductType(purchaseItems, ProductType.FORMER_NTFS_INAPP)) {
					showPurchasesScreen(true);
					preferences.edit().putBoolean("SORRY_DLG_SEQUENCE_EXECUTED", true).apply();
				}
			} else {
				// For a user with no purchase, the initial dialogs stop once refresh() has set
				// this flag. Until then, each purchase update can show them again when no other
				// dialog is showing.
				if (preferences.getBoolean("INITIAL_DLG_SEQUENCE_EXECUTED", false)) {
					return;
				}
				if (VolumeTypeNames.hasProductType(purchaseItems, ProductType.HALF_PACK)) {
					InfoDialog.show(fragmentManager);
				} else {
					// Offer the full pack to installations first made before version 2
					if (AppUtils.parseMajorVersion(firstInstalledVersion) < 2) {
						Purchase2 fullPack = VolumeTypeNames.findPurchase(purchaseItems, ProductType.FULLPACK);
						if (fullPack != null) {
							FullPackDialog.show(fragmentManager, fullPack);
						}
					}
				}
			}
		}
	}

	private String getDeviceType() {
		// TV with leanback gives "ANDROID_TV_DEVICE", TV without it gives "TV_DEVICE", and
		// anything else gives "NON_TV_DEVICE".
		return AppUtils.isTelevision(this)
				? (AppUtils.isLeanbackDevice(this)
					? "ANDROID_TV_DEVICE"
					: "TV_DEVICE")
				: "NON_TV_DEVICE";
	}

	/**
	 * Returns the first FULLPACK among the active purchases for which isCoveredBy returns true, or
	 * null if there is none.
	 */
	private Purchase2 findFullPack() {
		List<Purchase2> active = getActivePurchases();
		for (Purchase2 purchase : active) {
			if (purchase.getType() == ProductType.FULLPACK
					&& VolumeTypeNames.isCoveredBy(active, purchase)) {
				return purchase;
			}
		}
		return null;
	}

	/**
	 * Keeps only leaf product types, so packs are left out.
	 */
	private List<Purchase2> getSupportedPurchases() {
		List<Purchase2> result = new ArrayList<>();
		List<Purchase2> purchases = getActivePurchases();
		for (Purchase2 purchase : purchases) {
			if( purchase.getType().isLeaf() ) result.add(purchase);
		}
		return result;
	}

	private List<Purchase2> getActivePurchases() {
		// Any non-null error, BillingNoError included, merges the loader's product list with the
		// stored purchases. Only the null left by a loader reset returns the stored list as it is.
		// Without a loader, an empty list is merged.
		if (null != billingException) {
			List<ProductType> allPurchases = Collections.emptyList();
			BillingLoader loader = getBillingLoader();
			if (null != loader) {
				allPurchases = loader.getPurchases();
			}
			return AppUtils.mergePurchaseStates(allPurchases, purchaseItems);
		}
		return purchaseItems;
	}

	private TypeFilter getPurchaseSource() {
		// When billing is usable, only the volume types the purchases cover are enabled. Otherwise
		// every type is accepted.
		if (BillingError.isUsable(billingException)) {
			return TypeFilter.of(VolumeTypeNames.volumeTypesOf(purchaseItems));
		} else {
			return TypeFilter.acceptAll;
		}
	}

	private SharedPreferences getDefaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	private SharedPreferences getPreferences(String name) {
		// A null or empty name falls back to the default preferences; any other name opens a
		// private preferences file.
		if (TextUtils.isEmpty(name)) {
			return getDefaultPreferences();
		} else {
			return getSharedPreferences(name, Context.MODE_PRIVATE);
		}
	}

	private Fragment getTrialFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Runs pending transactions first, so a trial screen committed just before is found.
		fragmentManager.executePendingTransactions();
		return fragmentManager.findFragmentByTag(TrialFragment.fragmentTag);
	}

	private BillingLoader getBillingLoader() {
		Loader<?> loader = getSupportLoaderManager().getLoader(purchaseLoaderId);
		// Returns null when no loader is registered under the ID or it is of another type.
		return (BillingLoader) (((loader instanceof BillingLoader)) ? loader : null);
	}

	private boolean handleIntent(Intent intent) {
		String action = intent.getAction();
		// Returns true only when it has chosen a screen; onCreate shows volumes when it returns
		// false. Trial notification actions are matched by prefix, so suffixed actions match too.
		if (null == action) return false;
		// handle USB state change or a click on the service notification
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
				|| UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
				|| "ACTION_SERVICE_NOTIFICATION_CLICKED".equals(action)) {
			selectVolumesNavItem();
			return true;
		// handle trial notification
		} else if (action.startsWith(TrialNotificationService.ACTION_TRIAL_NOTIFICATION)) {
			showPurchasesScreen(false);
			return true;
		// unknown intent
		} else  {
			return false;
		}
	}

	/**
	 * Immutable record of a deferred onActivityResult call; its intent may be null.
	 */
	private static class PendingActivityResult
	{
		private final int requestCode;
		private final int resultCode;
		private final Intent intent;

		PendingActivityResult(int requestCode, int resultCode, Intent intent) {
			this.requestCode = requestCode;
			this.resultCode  = resultCode;
			this.intent = intent;
		}

		public int getRequestCode()
		{
			return requestCode;
		}
		
		public int getResultCode()
		{
			return resultCode;
		}
		
		public Intent getIntent()
		{
			return intent;
		}
	}

	private class SafButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Closes the floating menu before acting. Whether SAF is enabled is checked again at
			// click time, not only when the buttons were inflated.
			NonRotatingFloatingActionMenu.closeParentMenu(view);
			if (SafChecker.isEnabled(RootActivity.this)) {
				int id = view.getId();
				// handle attach document button
				if (id == R.id.saf_pick_file) {
					// ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file browser.
					Intent intent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
					// Filter to only show results that can be "opened", such as a file (as opposed to a list
					// of contacts or timezones)
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					// Filter to any type
					intent.setType("*/*");
					// setFlags replaces any earlier flags with the read grant alone.
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// The picked document comes back to onActivityResult under safRequestCode.
					startActivityForResult(Intent.createChooser(intent, "Pick a file..."),
							safRequestCode);
				}
				// handle manual attach button
				else if (id == R.id.saf_manual_attach) {
					NotificationUtils.showErrorMessage(RootActivity.this);
				}
			} else {
				ErrorDialog.show(RootActivity.this.getSupportFragmentManager(), ErrorDialog.ErrorType.safNotTurnedOn);
			}

		}

	}

	/**
	 * Static so it holds no hidden reference to an activity; the subclass supplies the activity
	 * through getActivity.
	 */
	private static abstract class PurchaseLoaderCallbacks implements LoaderManager.LoaderCallbacks<PurchaseResult>
	{
		protected abstract Activity getActivity();
		
		@NonNull
		@Override
		public Loader<PurchaseResult> onCreateLoader(int id, Bundle args)
		{
			return new BillingLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<PurchaseResult> loader, PurchaseResult data)
		{
			dispatchPurchaseUpdate(data.getPurchases(), data.getError());
		}

		@Override
		public void onLoaderReset(Loader<PurchaseResult> loader)
		{
			// A reset publishes an empty list with a null error, and that null ends up in
			// billingException.
			dispatchPurchaseUpdate(BillingConnector.EMPTY_PURCHASES, null);
		}

		/**
		 * Does not call the activity directly. Purchases and error are bundled and sent as a
		 * pending result with billingRequestCode, so they arrive through onActivityResult and are
		 * queued if the activity cannot take them yet.
		 */
		private void dispatchPurchaseUpdate(List<Purchase2> purchases, BillingError exception)
		{
			Activity activity = getActivity();
			if (null != activity)
			{
				Bundle args = new Bundle(2);
				args.putSerializable("ARG_BILLING_EXCEPTION", exception);
				args.putSerializable("ARG_PURCHASE_ITEMS",
				AppUtils.toSerializableList(purchases));

				AppUtils.startPendingResultSimple(activity, "UPDATE_PURCHASE_LIST",
						RootActivity.billingRequestCode, args, false);

				// Each leaf purchase notifies about its own volume types; a pack notifies about
				// the volume types of each type it includes. Allowed states get notifyOnce and
				// others get notifyExpiring. For example, an allowed pack that includes two types,
				// each with one volume type, gives two notifyOnce calls.
				if( null != purchases )
				{
					for( Purchase2 purchase : purchases )
					{
						ProductType pt = purchase.getType();
						if( pt.isLeaf() )
						{
							if( purchase.getPurchaseState().isAllowed() )
								for( VolumeInfo.VolumeType vt : VolumeTypeNames.getVolumeTypes(pt) )
									TrialNotifier.notifyOnce(activity, vt);
							else
								for( VolumeInfo.VolumeType vt : VolumeTypeNames.getVolumeTypes(pt) )
									TrialNotifier.notifyExpiring(activity, vt);
						}
						else
						{
							// A pack: handle every product type it includes
							for(int idx=0; idx<pt.getIncludedCount(); ++idx) {
								if( purchase.getPurchaseState().isAllowed() )
									for( VolumeInfo.VolumeType vt : VolumeTypeNames.getVolumeTypes(pt.getIncludedType(idx)) )
										TrialNotifier.notifyOnce(activity, vt);
								else
									for( VolumeInfo.VolumeType vt : VolumeTypeNames.getVolumeTypes(pt.getIncludedType(idx)) )
										TrialNotifier.notifyExpiring(activity, vt);
							}
						}
					}
				}
			}
		}
	}
}
