/*
 * Collects static helpers shared across the app: device and environment checks (TV, leanback,
 * large screen, network, installed handlers), intent launching for links, store pages and ZIP
 * viewers, pending-result and alarm scheduling, request-code generation, trial and purchase
 * summaries, and a persisted device id. Several checks keep their first answer in static Boolean
 * fields, so whatever the first context reported is returned for the rest of the process. The
 * device id is read from default shared preferences and is computed from the telephony id, Wi-Fi
 * MAC or Android id only when absent, then stored back. Pending results get their action names
 * from buildRequestAction, which adds the package prefix and appends item suffixes.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.billing.BillingConnector;
import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;
import app.billing.SkuDetails2;
import consent.BillingError;
import androidx.loader.content.Loader;
import app.main.BillingLoader;
import billing2.PurchaseItem;
import trial2.TrialItem;
import trial2.TrialRegistry;
import trial2.VolumeTrialItem;
import app.ui2.MessageDialog2;
import volume.VolumeInfo;

import com.torvibex.tcplugins_ntfs_rp.AnimIds;
import com.torvibex.tcplugins_ntfs_rp.DimenIds;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.StringIds;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUtils
{
	/**
	 * Provides unified access to pendingMutability flag for PendingIntent factory methods.
	 * On Pre S it has no impact but with S it should be explicitly marked.
	 */
	public static int pendingMutabilityFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

	/**
	 * Combined into the flags of each PendingIntent this class creates, so the intents built here
	 * cannot be filled in or altered by whoever later sends them.
	 */
	public static int immutableFlag = PendingIntent.FLAG_IMMUTABLE;

	/**
	 * Backs nextUniqueRequestCode and starts at 0, so the first code handed out is 1. It is
	 * separate from requestCodeSequence, which nextRequestCode uses.
	 */
	private static final AtomicInteger requestCodeCounter = new AtomicInteger(0);

	private final static String unsupportedMessage = "NOT_SUPPORTED " + Build.FINGERPRINT;

	//region STATIC METHODS
	public static boolean isUnsupported()
	{
		return false;
	}

	/**
	 * Helper method to distinguish volume types which are unsupported by TV.
	 *
	 * @param type selected volume type
	 * @param context current context
	 * @return <b>true</b> if volume is allowed in current context
	 */
	static public boolean isVolumeAllowed(VolumeInfo.VolumeType type, Context context)
	{
		// && binds tighter than ?:, so only an exFAT volume on a TV (or when isUnsupported) yields
		// false. Every other type, and exFAT on a non-TV device, yields true.
		return (isUnsupported() || isTelevision(context)) && type == VolumeInfo.VolumeType.VOLUME_EXFAT ? false : true;
	}

	static public boolean isInstalledFromPlayStore(Context context)
	{
		boolean result = false;

		try
		{
			PackageManager packageManager = context.getPackageManager();
			// check that the Play Store app is installed
			packageManager.getApplicationInfo("com.android.vending", 0);

			// fetch managing package name from market intent sources
			List<ResolveInfo> intentSources = packageManager.queryIntentActivities(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())), 0);
			result = intentSources != null && intentSources.size() != 0
				&& "com.android.vending".equals(intentSources.get(0).activityInfo.packageName);
		}
		catch (Exception e)
		{
		}

		return result;
	}

	static public boolean isNetworkConnected(Context context)
	{
		// Uses the legacy active NetworkInfo. With no active network it reports false instead of
		// failing on null.
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null ? networkInfo.isConnected() : false;
	}

	/**
	 * Null means not computed yet. After the first call, the UI mode found then is reused, even if
	 * a later context would differ.
	 */
	static private Boolean televisionCache = null;

	static public boolean isTelevision(Context context)
	{
		if (televisionCache == null)
		{
			UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Activity.UI_MODE_SERVICE);
			televisionCache = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		}
		return televisionCache;
	}

	/**
	 * Null until the first call. The boolean resource is read once and then reused for every later
	 * Resources instance.
	 */
	static private Boolean largeScreenCache = null;

	static public boolean isLargeScreen(Resources resources)
	{
		if (largeScreenCache == null)
		{
			largeScreenCache = resources.getBoolean(DimenIds.largeScreen);
		}
		return largeScreenCache;
	}

	/**
	 * Returns the TextView whenever the id resolves to one, even if its link stays inert. Returns
	 * null if the view is missing or is not a TextView. Handler availability is tested by
	 * resolving a sample browser or mail intent.
	 */
	static public TextView setupTextLink(Context context, View view, int linkViewId, boolean isBrowserLink)
	{
		TextView linkView = null;
		View anchorView = view.findViewById(linkViewId);
		if (anchorView instanceof TextView)
		{
			boolean isLinkSupported = isBrowserLink ? AppUtils.isBrowserAvailable(context) : AppUtils.isEmailAvailable(context);
			linkView = (TextView) anchorView;
			// links are enabled only outside of TV and when a handler is available.
			if (!AppUtils.isTelevision(context) && isLinkSupported)
			{
				// Without a movement method, link spans are drawn but taps on them do nothing.
				linkView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		return linkView;
	}

	/**
	 * Tries open device installed file manager which supports ZIP archives.
	 *
	 * @param activity parent activity
	 * @param pkgName package name of supported app
	 * @param filePath disk path to show.
	 */
	static public boolean openZipInApp(final FragmentActivity activity, final String pkgName, String filePath)
	{
		// If the package has no launch intent, a message dialog naming the package is shown and
		// nothing is launched.
		final PackageManager packageManager = activity.getPackageManager();
		Intent appIntent = packageManager.getLaunchIntentForPackage(pkgName);
		if (appIntent == null)
		{
			MessageDialog2.newInstance(activity.getSupportFragmentManager()
				, pkgName
				, StringIds.zipAppMissingText
				, StringIds.zipAppMissingHint
			);
			return false;
		}

		// The file path is appended as given after the app's content authority, so it must already
		// be usable as a URI path.
		Uri targetUri = Uri.parse("content://" + activity.getString(StringIds.contentAuthority) + "/" + filePath);
		appIntent.setData(targetUri);

		// Candidates are tried in order: the launch intent carrying the data, an ACTION_VIEW
		// intent with the ZIP MIME type aimed at the same component, then a fresh launch intent
		// without data. The first one that starts wins, and false means all three failed.
		final List<Intent> intentList = new ArrayList<>(3);
		intentList.add(appIntent);

		//try to recreate implicit intent from explicit one
		final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(appIntent.getData(), "application/zip");
		viewIntent.setPackage(appIntent.getPackage());
		viewIntent.setComponent(appIntent.getComponent());
		intentList.add(viewIntent);

		// Alternate lunch just by package.
		intentList.add(activity.getPackageManager().getLaunchIntentForPackage(pkgName));

		// try use as implicit or provided one.
		for (final Intent intent : intentList)
		{
			try
			{
				// setFlags replaces any flags the launch intent already carried with NEW_TASK
				// alone.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException exception) {}
		}
		return false;
	}


	static private Uri sanitizeUri(Uri uri)
	{
		String tempUri = uri.toString();
		final int valLen = tempUri.length();
		char[] tempUrl = new char[valLen];
		int acceptedCharIndex = 0;
		for (int i = 0; i < valLen; i++)
		{
			if (tempUri.charAt(i) < 255 && tempUri.charAt(i) != ' ')
			{
				tempUrl[acceptedCharIndex++] = tempUri.charAt(i);
			}
		}
		return Uri.parse(new String(tempUrl, 0, acceptedCharIndex));
	}

	static public boolean hasAgreedPrivacyPolicy(Context context)
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An absent preference counts as not agreed.
		return defaultSharedPreferences.getBoolean("privacy_policy_agreed_2018_06", false);
	}

	static public void showConsentDialog(final FragmentActivity activity, BillingError billingError)
	{
		// Does nothing when no BillingLoader is registered under the purchase loader id, because
		// getBillingConnector then returns null.
		final BillingConnector billingConnector = AppUtils.getBillingConnector(activity);
		if (billingConnector != null)
		{
			billingConnector.showErrorDialog(activity.getSupportFragmentManager(), activity, billingError);
		}
	}

	public static void putSerializableExtra(Intent intent, String key, Serializable value)
	{
		// Wraps the value in a one-entry Bundle stored under the same key. It must be read back
		// with getBundleSerializable, not getSerializableExtra.
		Bundle b = new Bundle(1);
		b.putSerializable(key, value);
		intent.putExtra(key, b);
	}

	/**
	 * Starts the request permission flow in case the permission has not been granted previously.
	 * The result is handled in the provided {@link Activity#onRequestPermissionsResult(int, String[], int[])}.
	 *
	 * @param activity the activity executes the request.
	 */
	static public void requestNotificationPermission(Activity activity)
	{
		// Below API 33 notification posting is not a runtime permission, so nothing is requested.
		// A null activity also skips the request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity != null)
		{
			String permissionName = Manifest.permission.POST_NOTIFICATIONS;
			String[] permissions = {permissionName};
			if (ContextCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED)
			{
				// Each request gets a new code from nextUniqueRequestCode, so result handling
				// cannot rely on a fixed request code.
				ActivityCompat.requestPermissions(activity, permissions, AppUtils.nextUniqueRequestCode());
			}
		}
	}

	public static void startPendingResultSimple(Activity activity, String actionTemplate, int requestCode, Bundle action, boolean isMutable)
	{
		// Passes no suffixes, so the action is just the template with the package prefix.
		startPendingResult(activity, actionTemplate, Collections.emptyList(), requestCode, action, isMutable);
	}

	public static void startPendingResult(Activity activity, String actionTemplate, Collection<? extends Suffixed> suffixList, int requestCode, Bundle extras, boolean isMutable)
	{
		// createPendingResult targets this activity's onActivityResult with requestCode, and the
		// intent is sent at once. Any send failure is swallowed, so callers get no signal that
		// delivery failed.
		String actionName = buildRequestAction(actionTemplate, suffixList);
		Intent resultAction = new Intent(actionName);
		resultAction.putExtras(extras);
		PendingIntent pi = activity.createPendingResult(requestCode, resultAction,
			(isMutable ? 0 : PendingIntent.FLAG_UPDATE_CURRENT) | AppUtils.immutableFlag);
		try
		{
			pi.send();
		}
		catch (Exception e) {}
	}

	public static void startPendingResultForItem(Activity activity, String actionTemplate, Suffixed item, int requestCode, Bundle extras, boolean isMutable)
	{
		// Uses one suffix, so the action ends in '_' followed by item.getSuffix().
		startPendingResult(activity, actionTemplate, Collections.singleton(item), requestCode, extras, isMutable);
	}

	/**
	 * Supplies the text that buildRequestAction appends to distinguish pending-result actions per
	 * item.
	 */
	public interface Suffixed
	{
		String getSuffix();
	}

	@SuppressWarnings({"unchecked", "ConstantConditions"})
	public static <T extends Serializable> Serializable toSerializableList(List<T> listValue)
	{
		// Null stays null. A list whose class is already Serializable is returned as the same
		// instance, and any other list is copied into an ArrayList.
		if (listValue == null)
		{
			return null;
		}
		else if (listValue instanceof Serializable)
		{
			return (Serializable) listValue;
		}
		else
		{
			return new ArrayList<>(listValue);
		}
	}

	@SuppressWarnings({"unchecked", "ConstantConditions"})
	public static <K extends Serializable, V extends Serializable> Serializable toSerializableMap(Map<K, V> mapValue)
	{
		// Same rule as toSerializableList: null stays null, a Serializable map is returned as is,
		// and any other map is copied into a HashMap.
		if (mapValue == null)
		{
			return null;
		}
		else if (mapValue instanceof Serializable)
		{
			return (Serializable) mapValue;
		}
		else
		{
			return new HashMap<>(mapValue);
		}
	}


	static public void showMessage(Context context, int messageId)
	{
		StorageException.showMessage(context, messageId);
	}

	static public void showMessageText(Context context, String messageText)
	{
		StorageException.showMessageText(context, messageText);
	}

	static public void showToast(Context context, int messageId)
	{
		// Both toast helpers use LENGTH_LONG.
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}

	static public void showToastText(Context context, String messageText)
	{
		Toast.makeText(context, messageText, Toast.LENGTH_LONG).show();
	}

	public static void scheduleRepeatingAlarm(Context context, Class<?> targetReceiver, int requestCode, boolean testOperation, boolean useElapsedRealtime, long triggerAtMillis, long intervalMillis)
	{
		// Enable/Disable the receiver.
		AppUtils.setReceiverEnabled(context, targetReceiver, testOperation);

		// Setup PendingIntent for calling receiver in the provided time.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Cancelling works because this PendingIntent is rebuilt with the same requestCode and
		// explicit receiver intent, so it matches the one scheduled earlier.
		PendingIntent callBroadcast = PendingIntent.getBroadcast(context, requestCode, new Intent(context, targetReceiver)
			, PendingIntent.FLAG_UPDATE_CURRENT | AppUtils.immutableFlag);
		if (testOperation)
		{
			// Inexact repeating lets the system batch deliveries. ELAPSED_REALTIME and RTC do not
			// wake the device, so a due alarm waits until the device is awake.
			alarmManager.setInexactRepeating(
				useElapsedRealtime ? AlarmManager.ELAPSED_REALTIME : AlarmManager.RTC
				, triggerAtMillis
				, intervalMillis
				, callBroadcast);
		} else
		{
			alarmManager.cancel(callBroadcast);
		}
	}

	public static int withAlpha(int alpha, int baseColor)
	{
		// Keeps the RGB of baseColor and replaces its alpha, which should be in 0..255. Example:
		// withAlpha(128, 0xFF112233) gives 0x80112233.
		return Color.argb(alpha
			, Color.red(baseColor)
			, Color.green(baseColor)
			, Color.blue(baseColor));
	}

	private static String buildRequestAction(String actionTemplate, Collection<? extends Suffixed> suffixList)
	{
		// Adds the package prefix and a dot unless the template already starts with it, then
		// appends '_' and each suffix in iteration order. Example: template "ACTION" with suffixes
		// "a" and "b" gives prefix + ".ACTION_a_b".
		StringBuilder result = new StringBuilder(actionTemplate);
		if (!actionTemplate.startsWith("com.torvibex.tcplugins_ntfs_rp"))
		{
			result.insert(0, '.').insert(0, "com.torvibex.tcplugins_ntfs_rp");
		}
		if (suffixList != null)
		{
			for (Suffixed suffixed : suffixList)
			{
				result.append('_').append(suffixed.getSuffix());
			}
		}
		return result.toString();
	}

	private static boolean isEmailAvailable(Context context)
	{
		// Resolving a bare mailto: SENDTO intent shows whether any app can take mail links. A null
		// component means none can.
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		mailIntent.setData(Uri.parse("mailto:"));
		ComponentName name = mailIntent.resolveActivity(context.getPackageManager());
		return name != null;
	}

	private static boolean isBrowserAvailable(Context context)
	{
		Intent activityIntent = new Intent(Intent.ACTION_VIEW);
		activityIntent.setData(Uri.parse("http://"));
		ComponentName name = activityIntent.resolveActivity(context.getPackageManager());
		return name != null;
	}

	public static String getFormattedString(Resources resources, SkuDetails2 skuDetails, int stringFormatId, int fallbackTextId)
	{
		// Falls back to the plain text when no SKU details are available. Otherwise the price text
		// becomes the first format argument.
		return skuDetails != null ? resources.getString(stringFormatId, skuDetails.priceText) : resources.getString(fallbackTextId);
	}

	private static String formatDuration(int totalMinutes, Resources resources)
	{
		// Splits minutes into days, hours and minutes and leaves out zero parts, each joined with
		// a leading space after the remaining-time label. Example: 1570 minutes is 1 day (1440),
		// leaving 130, which is 2 hours and 10 minutes. Zero or negative input gives the expired
		// text.
		if (totalMinutes > 0)
		{
			int days = totalMinutes / (24 * 60);
			totalMinutes = totalMinutes - (days * 24 * 60);
			int hours = totalMinutes / 60;
			int minutes = totalMinutes % 60;

			String daysTxt = days > 0 ? " " + resources.getQuantityString(AnimIds.days, days, days) : "";
			String hoursTxt = hours > 0 ? " " + resources.getQuantityString(AnimIds.hours, hours, hours) : "";
			String minutesTxt = minutes > 0 ? " " + resources.getQuantityString(AnimIds.minutes, minutes, minutes) : "";
			return resources.getString(StringIds.trialRemaining) + daysTxt + hoursTxt + minutesTxt;
		}
		else
		{
			return resources.getString(StringIds.trialExpired);
		}
	}

	public static String getScheduleSummary(final List<VolumeTrialItem> trialVolumeList, Resources resources)
	{
		// Among the volumes TrialRegistry allows, picks the active one with the latest end time.
		// isSchedulerExpired stays true only while every allowed volume seen so far is expired;
		// once one is not, it is never re-evaluated. With no allowed volumes it stays true, so an
		// empty list reports expired.
		TrialItem latestValidVolume = null;
		boolean isSchedulerExpired = true;
		for (VolumeTrialItem volume : trialVolumeList)
		{
			if (TrialRegistry.isAllowedVolume(volume))
			{
				if (volume.isActive() && (latestValidVolume == null || latestValidVolume.getEndTime() < volume.getEndTime()))
				{
					latestValidVolume = volume;
				}
				if (isSchedulerExpired)
				{
					isSchedulerExpired = volume.isExpired();
				}
			}
		}
		if (latestValidVolume != null)
		{
			// show remaining time since it is already in state trial.
			long remainingTimeMillis = latestValidVolume.getRemainingTime();
			// Remaining milliseconds are truncated to whole minutes and capped at the trial's
			// duration. Example: 90,500 ms becomes 1 minute.
			int remainingMinutes = (int) TimeUnit.MINUTES.convert(remainingTimeMillis, TimeUnit.MILLISECONDS);
			remainingMinutes = remainingMinutes > latestValidVolume.getDuration() ? latestValidVolume.getDuration() : remainingMinutes;
			return formatDuration(remainingMinutes, resources);
		}
		else if (isSchedulerExpired)
		{
			return resources.getString(StringIds.trialExpired);
		}
		else
		{
			// never started yet trial
			return resources.getString(StringIds.trialNotStarted);
		}
	}

	public static void setReceiverEnabled(Context context, Class<?> receiverClass, boolean isEnabled)
	{
		ComponentName name = new ComponentName(context, receiverClass);
		// DONT_KILL_APP keeps the running process alive while the component state changes. The
		// enabled state persists across restarts.
		context
			.getPackageManager()
			.setComponentEnabledSetting(name,
				isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	static public boolean hasAgreedEula(Context context)
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An absent preference counts as not agreed.
		return defaultSharedPreferences.getBoolean("eula_agreed_2019_01", false);
	}

	/**
	 * Starts at 1, so the first nextRequestCode call returns 1.
	 */
	private static final AtomicInteger requestCodeSequence = new AtomicInteger(1);

	/**
	 * Provides safe getter of next request code in range [1;0xffffff].
	 * Request code value starts at 1 and wraps back to 1 after the maximum.
	 *
	 * @return requestCode for notification.
	 */
	static public int nextRequestCode()
	{
		int currentCode = 0;
		int nextCode = 0;
		boolean isSuccess = false;
		// Compare-and-set retries whenever another thread changed the value in between. Concurrent
		// callers therefore get distinct codes, and the wrap back to 1 happens atomically with the
		// increment.
		while (!isSuccess)
		{
			currentCode = requestCodeSequence.get();
			nextCode = wrapRequestCode(currentCode);
			isSuccess = requestCodeSequence.compareAndSet(currentCode, nextCode);
		}
		return currentCode;

	}

	static public int wrapRequestCode(int requestCode)
	{
		// Example: 5 maps to 6, and 16777215 maps back to 1.
		int nextCode = requestCode + 1;
		if (nextCode > 16777215)
		{
			nextCode = 1;
		}
		return nextCode;
	}

	//endregion

	//region HELPER METHODS
	private static UUID getAndroidIdUuid(Context aContext)
	{
		// A valid ANDROID_ID gives a name-based UUID, so the same id always yields the same UUID.
		// A null id, the single fixed value compared below, or any exception yields a random UUID
		// instead.
		UUID result;
		try
		{
			String id = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || "9774d56d682e549c".equals(id))
			{
				result = UUID.randomUUID();
			}
			else
			{
				// valid android id found.
				result =  UUID.nameUUIDFromBytes(id.getBytes("utf8"));
			}
		}
		catch (Exception e)
		{
			result = UUID.randomUUID();
		}
		return result;
	}

	static public BillingConnector getBillingConnector(FragmentActivity activityContext)
	{
		// Returns null for a null activity, for no loader under RootActivity.purchaseLoaderId, or
		// for a loader that is not a BillingLoader, so callers must handle null.
		BillingConnector result = null;
		if (activityContext == null)
		{
			return result;
		}
		Loader<?> loader = activityContext.getSupportLoaderManager().getLoader(RootActivity.purchaseLoaderId);
		if (loader != null && loader instanceof BillingLoader)
		{
			result = ((BillingLoader) loader).getBillingManager();
		}
		return result;
	}


	static public List<Purchase2> mergePurchaseStates(List<ProductType> allBuyItems, List<Purchase2> billingPurchaseMap)
	{
		// If billing reports two purchases of one type, the later one in the list replaces the
		// earlier in this map.
		Map<ProductType, Purchase2> allPurchaseMap = new HashMap<>();
		if (billingPurchaseMap != null)
		{
			for (Purchase2 purchase : billingPurchaseMap)
			{
				allPurchaseMap.put(purchase.getType(), purchase);
			}
		}

		List<Purchase2> purchaseItemList = new ArrayList<>();

		// Output follows the order of allBuyItems, with one entry per product type. Types without
		// a billing purchase get a NOT_PURCHASED PurchaseItem, purchases of types not listed are
		// dropped, and the returned list is read-only.
		for (ProductType buyItemType : allBuyItems)
		{
			Purchase2 purchase = allPurchaseMap.get(buyItemType);

			if (purchase == null)
			{
				purchase = new PurchaseItem(buyItemType, null, PurchaseState.NOT_PURCHASED);
			}

			purchaseItemList.add(purchase);
		}

		return Collections.unmodifiableList(purchaseItemList);
	}

	/**
	 * Process-wide cache for computeDeviceId. Once set, later calls return it without querying
	 * hardware again.
	 */
	private static UUID deviceUuid = null;

	/**
	 * Provides uniform device id for available PhoneStat, Wifi survey or android id.
	 *
	 * @param context context used to query the device ids
	 * @return string presentation for uuid of subsequent device.
	 */

	private static String computeDeviceId(Context context)
	{
		// Sources are tried in order: the telephony device id when READ_PHONE_STATE is granted,
		// then the Wi-Fi MAC address, then ANDROID_ID. Any exception in the last two stages gives
		// a random UUID.
		if (deviceUuid == null)
		{
			String deviceId = null;
			//In case READ_PHONE_STATE permission is declared but not granted than then checking of getDeviceId()
			//raises security exception. So, apply double check in order to avoid possible security exception.
			boolean isPhonePermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
			if (isPhonePermissionGranted)
			{
				try
				{
					// UUID based on telephony device id
					TelephonyManager telManager =
						(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					deviceId = telManager.getDeviceId();
				}
				//noinspection CatchMayIgnoreException
				catch (SecurityException e)
				{
				}
			}

			try
			{
				// A null id, an empty id or the specific fixed id compared here falls through to
				// the Wi-Fi MAC address.
				if (deviceId == null || deviceId.equals("0000000000000") || TextUtils.isEmpty(deviceId))
				{
					WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (null != wifiManager && null != wifiManager.getConnectionInfo())
					{
						// UUID based on WiFi MAC address
						String macAddr =
							wifiManager.getConnectionInfo().getMacAddress();
						if (macAddr != null)
						{
							deviceUuid = UUID.nameUUIDFromBytes(macAddr.getBytes("utf8"));
						}
						else
						{
							deviceUuid = getAndroidIdUuid(context);
						}
					}
					else
					{
						// fallback implementation in case neither Phone nor Wifi id is available.
						deviceUuid = getAndroidIdUuid(context);
					}
				}
				else
				{
					// UUID based on DeviceId
					deviceUuid =  UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
				}
			}
			catch (Exception e)
			{
				deviceUuid = UUID.randomUUID();
			}
		}
		// return uuid from available or calculated ids.
		return deviceUuid.toString();
	}

	private static String deviceIdCache = null;
	private static final String UTILS_DEVICE_ID_PREFS_KEY = "UTILS_DEVICE_ID_PREFS_KEY";
	/**
	 * Lookup order is the memory cache, then shared preferences, then computeDeviceId. A newly
	 * computed id is written back with apply(), which stores it asynchronously, so later runs
	 * reuse it without consulting hardware or permissions.
	 */
	static public String getDeviceId(Context context)
	{
		if (deviceIdCache == null)
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			deviceIdCache = sharedPreferences.getString(UTILS_DEVICE_ID_PREFS_KEY, null);
			if (deviceIdCache == null)
			{
				deviceIdCache = computeDeviceId(context);
				sharedPreferences.edit().putString(UTILS_DEVICE_ID_PREFS_KEY, deviceIdCache).apply();
			}
		}

		return deviceIdCache;
	}

	public static String formatDateTime(long value)
	{
		// Formats epoch milliseconds with the default locale's date-time style and the default
		// time zone.
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		return dateFormat.format(new Date(value));
	}

	/**
	 * Parse version value for major part. Assumed text format is major.minor(.other)
	 *
	 * @param versionString input string of version(example 7.5 in 7.5)
	 * @return extracted major part(example 7) or -1 if there is no number before a dot.
	 */
	public static int parseMajorVersion(String versionString)
	{
		// Example: "7.5" gives 7 and "12.0.1" gives 12. "7" and ".5" give -1 because a dot must
		// follow at least one character, and "v7.5" gives -1 because parseInt fails.
		if (!TextUtils.isEmpty(versionString))
		{
			int dotIndex = versionString.indexOf('.');
			if (dotIndex > 0 && dotIndex < versionString.length())
			{
				String majorStringValue = versionString.substring(0, dotIndex);
				try
				{
					return Integer.parseInt(majorStringValue);
				}
				catch (Exception e) {}
			}
		}
		return -1;
	}

	public static int nextUniqueRequestCode()
	{
		// Counts up from 1 per process, independently of the sequence behind nextRequestCode.
		return requestCodeCounter.incrementAndGet();
	}

	/**
	 * Reads a value stored by {@link #putSerializableExtra(Intent, String, Serializable)}.
	 *
	 * @return the stored value or null if absent.
	 */
	public static Serializable getBundleSerializable(Intent dataIntent, String key)
	{
		Serializable result = null;
		// Returns null when no bundle is stored under key or when that bundle holds no value under
		// the same key.
		Bundle extras = dataIntent.getBundleExtra(key);
		if (extras != null)
		{
			result = extras.getSerializable(key);
		}
		return result;
	}

	/**
	 * Opens Google Store page for specified package. If not installed from the store,
	 * opens the web page instead.
	 *
	 */
	public static void openPlayStore(Context context, String targetPackage)
	{
		// in case installed from google play display market page.
		if (AppUtils.isInstalledFromPlayStore(context))
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + targetPackage))
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		else
		{
			// in case installed from web
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + targetPackage)));
		}
	}

	public static boolean openUrl(Context context, String urlText)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The URL is sanitized first. It is started only if some activity resolves it, so a device
		// without a handler returns false instead of throwing.
		browserIntent.setData(sanitizeUri(Uri.parse(urlText)));
		ComponentName componentName = browserIntent.resolveActivity(context.getPackageManager());
		if (componentName != null)
		{
			context.startActivity(browserIntent);
			return true;
		}
		return false;
	}

	public static boolean hasDialogFragment(FragmentManager fragmentManager)
	{
		// Checks only this manager's own fragments, not child fragments, and stops at the first
		// DialogFragment found.
		List<Fragment> fragments = fragmentManager.getFragments();
		boolean result = false;
		if (fragments != null)
		{
			for (Fragment fragment : fragments)
			{
				if (fragment instanceof DialogFragment)
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Provide formatted large file length.
	 *
	 * @param fileLength file length.
	 * @return formatted file length
	 */
	public static String formatFileSize(long fileLength)
	{

		// Sizes under 1024 are shown in bytes. Otherwise exp is the whole power of 1024 at or
		// below the size and picks the unit from k, M, G, T, P, E. Example: 1536 gives exp 1, and
		// 1536/1024 = 1.5, so "1.5 kB". Locale.US keeps the dot as the decimal separator.
		if (fileLength < 1024)
		{
			return fileLength + " B";
		}
		int exp = (int) (Math.log(fileLength) / Math.log(1024));
		return String.format(Locale.US, "%.1f %sB", fileLength / Math.pow(1024, exp), "kMGTPE".charAt(exp - 1));
	}

	/**
	 * Cached like televisionCache. FEATURE_LEANBACK is a declared device feature, separate from
	 * the UI mode that isTelevision checks.
	 */
	static private Boolean leanbackCache = null;

	static public boolean isLeanbackDevice(Context context)
	{
		if (leanbackCache == null)
		{
			leanbackCache = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
		}
		return leanbackCache;
	}

	static private Boolean safFlavorCache = null;

	/**
	 * Checks whether the build flavor name contains SAF.
	 *
	 * @return - true if flavor contains SAF - means should use SAF
	 * integration.
	 */
	public static boolean isSafFlavor()
	{
		// The flavor is a constant string, so the answer never changes and the cache only saves
		// recomputing it. The debug log below still runs on every call.
		if (safFlavorCache == null)
		{
			safFlavorCache = "googleplayTotalcmdsaf".toUpperCase().contains("SAF");
		}

		PluginLog.logDebug("Check safVersion based on flavor SAF substring. Flavor is '" + "googleplayTotalcmdsaf" + "'" +
				" and it contains saf '" + "googleplayTotalcmdsaf".toUpperCase().contains("SAF")
			+ "'(" + safFlavorCache + ")");

		return safFlavorCache;
	}
	//endregion


}
