/*
 * Shows a dialog that offers purchases and time-limited trials for one volume type, and starts
 * trials through a required main sign-in slot and an optional social slot. Its state arrives as
 * arguments that showTrialDialog writes with saveState. restoreState reads that state in onCreate,
 * and onSaveInstanceState writes it again. Provider sign-in results are packed into intents and
 * sent through activity pending results, so the host activity must pass them back through
 * onSignInCallback, which routes them by trial type to the matching TrialSlot. Trial managers
 * report to this fragment only between onStart and onStop, and a countdown timer for the freemium
 * mode is rebuilt in updateViews and cancelled on pause, stop, close and destroy.
 */
package app.ui2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import analytics.AnalyticsBuilder;
import app.billing.BillingConnector;
import app.billing.Purchase2;
import app.billing.ProductType;
import app.billing.PurchaseCallback;
import app.mount.CountdownThread;
import app.mount.PermissionAwareMountAction;
import app.util.AppUtils;
import app.util.VolumeTypeNames;
import com.torvibex.tcplugins_ntfs_rp.DrawableIds;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;
import consent.BillingError;
import consent.BillingNoError;
import consent.UnsupportedBillingException;
import freemium.FreemiumBundle;
import freemium.FreemiumPolicy;
import license.ApiException;
import signin.SignInCallback;
import signin.SignInProvider;
import signin.UserCallback;
import signin.UserData;
import signin.UserDataUtils;
import errors.NoAccountError;
import errors.NotAvailableError;
import errors.SignInError;
import trial.TrialLoaderCallbacks;
import trial2.TrialRegistry;
import trial2.VolumeTrialItem;
import store.TrialStore;
import volume.VolumeInfo;
import volume2.TrialManager;
import volume2.VolumeListener;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The type parameters are the account data types of the main and social providers. The fragment is
 * the click listener of its buttons and the trial-store listener that receives activation
 * outcomes. It is also the billing purchase listener, registered in onCreate and removed in
 * onDestroy.
 */
public abstract class TrialFragment <MainTrialData extends UserData, SocialTrialData extends UserData> extends DialogFragment implements View.OnClickListener, TrialStore.Listener<VolumeTrialItem>, BillingConnector.PurchaseListener {

   /**
    * Codes come from AppUtils.nextUniqueRequestCode so they differ from each other. This one goes
    * with the permission bundle to AppUtils.startPendingResultForItem in
    * onRequestPermissionsResult.
    */
   public static final int permissionRequestCode = AppUtils.nextUniqueRequestCode();
   /**
    * Base action for token-update callbacks; ActivityResultSender.createIntent appends "_MAIN" or
    * "_SOCIAL", so each slot's callbacks carry their own action.
    */
   protected static final String updateTokenCbAction = TrialFragment.class.getName()+".UPDATE_TOKEN_CB_ACTION";
   /**
    * Pending-result code used by ActivitySignInCallback; TrialSlot.callback treats a result with
    * this code as the outcome of provider.fetchUser.
    */
   public static final int signInRequestCode = AppUtils.nextUniqueRequestCode();
   /**
    * Base action for sign-in callbacks and activity-launch requests sent by ActivitySignInSender,
    * suffixed per trial type like the token-update action.
    */
   protected static final String processSignInCbAction = TrialFragment.class.getName()+".PROCESS_SIGNIN_CB_ACTION";
   /**
    * Pending-result code used by ActivitySignInSender; TrialSlot.callback reads it as either a
    * sign-in outcome or a request to launch the provider's sign-in activity.
    */
   public static final int startActivityRequestCode = AppUtils.nextUniqueRequestCode();
   /**
    * Permission request codes of the two trial types; TrialType.fromRequestCode maps
    * socialTypeCode to SOCIAL and every other code to MAIN.
    */
   private static final int mainTypeCode = AppUtils.nextUniqueRequestCode();
   private static final int socialTypeCode = AppUtils.nextUniqueRequestCode();
   public static final String fragmentTag = TrialFragment.class.getName();
   /**
    * Static, so it holds the activity of whichever instance attached last; weak, so the activity
    * can still be collected. onFailure reads it to show the consent dialog.
    */
   protected static WeakReference<FragmentActivity> activityRef = null;

   /**
    * Starts as an empty list; restoreState sets it to null when no list was saved, and
    * bindPurchaseButton hands it to VolumeTypeNames.findPurchase as it stands.
    */
   private List<Purchase2> purchaseItems = Collections.emptyList();
   /**
    * Null means no billing error. isNotBillingBlocked lets purchase clicks through unless this
    * holds a BillingNoError or an UnsupportedBillingException.
    */
   private BillingError billingException = null;
   private Button fullPackButton, specificPurchaseButton, startTrialButton, signInButton, closeButton;
   private TextView summaryTextView;
   private TextView statusTextView;
   private TextView freemiumTimerView;
   private ImageView referralImageView;
   private View freemiumLayout;
   private Button secondaryButton, googlePlusTrialButton;
   /**
    * disableTrialControls hides loadingView and shows progressView once the user has asked to
    * start a trial.
    */
   private View progressView, loadingView;
   private ScrollView scrollView;
   /**
    * Overlay shown while an asynchronous sign-in or activation is running; setAsyncInProgress
    * toggles it.
    */
   private View contentView;
   /**
    * Products bound to the two purchase buttons. specificItem also keys permission results in
    * deliverPendingResults and picks the volume types merged in onAllLoaded.
    */
   private ProductType specificItem = null, fullPackItem = null;
   private String volumeName = null;
   /**
    * Trial items of the volume, matched to a slot by trial type. reloadTrialItems replaces the
    * whole list, and onAllLoaded replaces matching entries in place.
    */
   protected ArrayList<VolumeTrialItem> trialItems;
   private FreemiumBundle freemiumBundle = null;
   /**
    * Replaced on each updateViews in freemium mode; its secondsLeft and paused values are copied
    * into the two fields below before it is cancelled, so a new timer resumes where the old one
    * stopped.
    */
   private CountdownThread freemiumTimer;
   private int freemiumSecondsLeft = FreemiumPolicy.MAX_VOLUMES;
   private boolean freemiumPaused = false;
   /**
    * True while a sign-in or activation is running; it blocks the start and sign-in buttons and
    * makes the dialog non-cancelable.
    */
   private boolean asyncCycleInProgress = false;
   /**
    * Set when the start button is pressed and no item is active. While true, disableTrialControls
    * acts and updateViews cancels the new timer at once.
    */
   private boolean trialLayout = false;

   /**
    * Tells which slot a callback belongs to. The suffix is appended to callback actions, and the
    * enum value itself travels as a Serializable extra.
    */
   enum TrialType implements AppUtils.Suffixed {
      MAIN(mainTypeCode, "MAIN"), SOCIAL(socialTypeCode, "SOCIAL");

      private final int requestCode;
      private final String label;

      @Override
      public String getSuffix() {
         return label;
      }

      int getRequestCode() {
         return requestCode;
      }

      TrialType(final int requestCodeArg, final String labelArg) {
         requestCode = requestCodeArg;
         label = labelArg;
      }

      /**
       * Example: socialTypeCode gives SOCIAL; mainTypeCode, or any unrelated code, gives MAIN, so
       * callers check isValidRequestCode first.
       */
      static TrialType fromRequestCode(final int requestCode) {
         return socialTypeCode == requestCode ? SOCIAL : MAIN;
      }

      /**
       * Linear scan over both values; onRequestPermissionsResult uses it to claim only requests
       * made with a trial type's code.
       */
      static boolean isValidRequestCode(final int requestCode) {
         boolean result = false;
         for (TrialType value : values()) {
            if (value.getRequestCode() == requestCode) {
               result = true;
               break;
            }
         }
         return result;
      }
   }

   /**
    * Lists go through AppUtils.toSerializableList before being stored as Serializable. Null
    * purchase items, billing error and products are skipped, so restoreState reads them back as
    * null. Volume name, trial items and freemium bundle are put without a null check.
    */
   private static void saveState(final Bundle bundle, final List<Purchase2> purchaseItems , final BillingError billingException, final ProductType specificPurchase, final ProductType fullPackPurchase, final List<VolumeTrialItem> trialItems, final String volumeName, final FreemiumBundle freemiumBundle) {
      if (purchaseItems != null) {
         bundle.putSerializable("EXTRA_PURCHASE_ITEM_LIST", AppUtils.toSerializableList(purchaseItems));
      }
      if (billingException != null) {
         bundle.putSerializable("EXTRA_BILLING_EXCEPTION", billingException);
      }
      if (specificPurchase != null) {
         bundle.putSerializable("EXTRA_SPECIFIC_PURCHASE_ITEM", specificPurchase);
      }
      if (fullPackPurchase != null) {
         bundle.putSerializable("EXTRA_FULLPACK_PURCHASE_ITEM", fullPackPurchase);
      }
      bundle.putString("EXTRA_VOLUME_NAME", volumeName);
      bundle.putSerializable("EXTRA_TRIAL_ITEMS", AppUtils.toSerializableList(trialItems));
      bundle.putSerializable("EXTRA_FREEMIUM_BUNDLE", freemiumBundle);
   }


   /**
    * The social slot exists only when both its manager and provider are given; otherwise
    * socialTrial stays null, and onStart, onStop and onActivityResult check for that.
    */
   public TrialFragment(final TrialManager<MainTrialData> mainManager, final SignInProvider<? extends MainTrialData> mainProvider, final TrialManager<SocialTrialData> socialManager, final SignInProvider<? extends SocialTrialData> socialProvider) {
      mainTrial  = new TrialSlot<MainTrialData>(TrialType.MAIN, mainManager, mainProvider);
      socialTrial = socialManager != null && socialProvider != null ? new TrialSlot<SocialTrialData>(TrialType.SOCIAL, socialManager, socialProvider) : null;
   }

   private final TrialSlot<MainTrialData> mainTrial;

   private final TrialSlot<SocialTrialData> socialTrial;

   // Forwards sign-in callbacks to the fragment through a pending activity result.
   private abstract static class ActivityResultSender {
      /**
       * The application context, held weakly, is all PendingIntent.send needs, so the activity
       * itself is not kept.
       */
      final WeakReference<Context> contextRef;
      final TrialType trialType;
      final PendingIntent pendingIntent;

      ActivityResultSender(final Activity ownerActivity, final TrialType type, final int requestCode) {
         this.contextRef = new WeakReference<Context>(ownerActivity.getApplicationContext());
         this.trialType = type;
         // createPendingResult delivers the sent intent to the owning activity's onActivityResult
         // with this request code. The intent passed to send fills in the action and extras, which
         // is why the mutability flag from AppUtils is added.
         this.pendingIntent = ownerActivity.createPendingResult(requestCode, new Intent(), AppUtils.pendingMutabilityFlag | PendingIntent.FLAG_UPDATE_CURRENT);
      }
      /**
       * Example: processSignInCbAction with SOCIAL gives the fragment class name followed by
       * ".PROCESS_SIGNIN_CB_ACTION_SOCIAL". The type is also put as an extra so onSignInCallback
       * can pick the slot.
       */
      Intent createIntent(final String actionBase){
         final Intent intent = new Intent(actionBase+"_"+ trialType.getSuffix());
         intent.putExtra("EXTRA_SIGN_IN_CB_TYPE", trialType);
         return intent;
      }
      /**
       * Nothing is sent once the context has been collected, and any exception thrown by send is
       * dropped, so the caller never sees a failure.
       */
      void sendIntent(final Intent intent) {
         final Context context = contextRef.get();
         if (context != null) {
            try {
               pendingIntent.send(context, 0, intent);
            } catch (Exception ignored) {
            }
         }
      }
   }
   /**
    * Handed to provider.startSignIn; each provider callback becomes an intent with
    * startActivityRequestCode that TrialSlot.callback decodes on the fragment side.
    */
   private static class ActivitySignInSender extends ActivityResultSender implements SignInCallback<UserData> {
      ActivitySignInSender(final Activity ownerActivity, final TrialType type) {
         super(ownerActivity, type, startActivityRequestCode);
      }

      /**
       * Both the success flag and the argument are put, since TrialSlot.callback acts only when
       * both keys are present.
       */
      private void sendResult(final boolean success, final Serializable arg) {
         final Intent intent = createIntent(processSignInCbAction);
         intent.putExtra("EXTRA_SIGN_IN_CB_SUCCESS", success);
         intent.putExtra("EXTRA_SIGN_IN_CB_ARG", arg);
         sendIntent(intent);
      }

      @Override
      public void onSuccess(final UserData account) {
         sendResult(true, account);
      }
      @Override
      public void onError(final SignInError arg) {
         sendResult(false, arg);
      }

      /**
       * The provider's activity launch is forwarded as an intent; TrialSlot.callback then calls
       * the fragment's startActivityForResult with the same intent and code.
       */
      @Override
      public void startActivityForResult(final Intent intent, final int i) {
         final Intent cbIntent = createIntent(processSignInCbAction);
         cbIntent.putExtra("EXTRA_CB_START_ACTIVITY_FOR_RESULT", true);
         cbIntent.putExtra("EXTRA_CB_START_ACTIVITY_FOR_RESULT_INTENT", intent);
         cbIntent.putExtra("EXTRA_CB_START_ACTIVITY_FOR_RESULT_REQUEST_CODE", i);
         sendIntent(cbIntent);
      }
   }
   /**
    * Handed to provider.fetchUser; outcomes return with signInRequestCode and the token-update
    * action.
    */
   private static class ActivitySignInCallback extends ActivityResultSender implements UserCallback<UserData> {
      ActivitySignInCallback(final Activity ownerActivity, final TrialType type) {
         super(ownerActivity, type, signInRequestCode);
      }
      /**
       * No success flag is put, so TrialSlot.callback takes the error branch because only the
       * argument key is present.
       */
      @Override
      public void onUserError(final UserData account, final SignInError arg) {
         final Intent intent = createIntent(updateTokenCbAction);
         intent.putExtra("EXTRA_CB_ACCOUNT", account);
         intent.putExtra("EXTRA_SIGN_IN_CB_ARG", arg);
         sendIntent(intent);
      }
      /**
       * fromCache travels under the success key. FragmentSignUpCallback treats false like an
       * error, so a user that is not ready from cache is sent to interactive sign-in.
       */
      @Override
      public void onUserReady(final UserData account, final boolean fromCache) {
         final Intent intent = createIntent(updateTokenCbAction);
         intent.putExtra("EXTRA_CB_ACCOUNT", account);
         intent.putExtra("EXTRA_SIGN_IN_CB_SUCCESS", fromCache);
         sendIntent(intent);
      }
   }
   /**
    * Inner class, so callbacks reach the fragment's methods. getAppContext calls getContext(), so
    * the fragment must still be attached when a callback arrives.
    */
   private abstract class SignInCallbackBase<UserDataType extends UserData> {
      final TrialType type;
      final TrialManager<UserDataType> manager;
      final SignInProvider<? extends UserDataType> provider;
      SignInCallbackBase(final TrialType typeArg, final TrialManager<UserDataType> managerArg, final SignInProvider<? extends UserDataType> providerArg) {
         this.type = typeArg;
         this.manager = managerArg;
         this.provider = providerArg;
      }
      Context getAppContext() {
         return getContext().getApplicationContext();
      }
      /**
       * Posted to the view so the busy state is cleared on the UI thread; if the view is gone,
       * nothing runs.
       */
      void resetLoading() {
         final View view = getView();
         if (view != null) {
            view.post(new Runnable() {
               @Override
               public void run() {
                  setAsyncInProgress(false);
               }
            });
         }
      }
      /**
       * Goes through continueTrialWithAccount to startTrial, which chooses between direct
       * activation and startTrialWithAccount.
       */
      void completeSignIn(final UserDataType account) {
         continueTrialWithAccount(type, manager, account);
      }
   }
   private class FragmentSignInCallback<UserDataType extends UserData> extends SignInCallbackBase<UserDataType> implements SignInCallback<UserDataType> {
      FragmentSignInCallback(final TrialType type, final TrialManager<UserDataType> manager, final SignInProvider<? extends UserDataType> provider) {
         super(type, manager, provider);
      }

      @Override
      public void startActivityForResult(final Intent signInIntent, final int i) {
         TrialFragment.this.startActivityForResult(signInIntent, i);
      }
      /**
       * An empty account is not used; it becomes a NoAccountError and goes to onError.
       */
      @Override
      public void onSuccess(final UserDataType account) {
         if (!UserDataUtils.isUserEmpty(account)) {
            completeSignIn(account);
         } else {
            onError(new NoAccountError());
         }
      }
      /**
       * Clears the busy state before the provider shows its error, so the controls are usable
       * again behind the message.
       */
      @Override
      public void onError(final SignInError signInArg) {
         resetLoading();
         provider.showError(getAppContext(), TrialFragment.this, signInArg);
      }
   }
   private class FragmentSignUpCallback<UserDataType extends UserData> extends SignInCallbackBase<UserDataType> implements UserCallback<UserDataType> {
      FragmentSignUpCallback(final TrialType type, final TrialManager<UserDataType> manager, final SignInProvider<? extends UserDataType> provider) {
         super(type, manager, provider);
      }

      /**
       * Any fetch error, whatever its argument, falls back to interactive sign-in. Its result
       * returns through ActivitySignInSender and startActivityRequestCode.
       */
      @Override
      public void onUserError(final UserDataType account, final SignInError signInArg) {
         provider.startSignIn(getAppContext(), TrialFragment.this, new ActivitySignInSender(getActivity(), type));
      }
      @Override
      public void onUserReady(final UserDataType account, final boolean success) {
         if (!UserDataUtils.isUserEmpty(account) && success) {
            completeSignIn(account);
         } else {
            onUserError(account, new SignInError());
         }
      }

   }
   /**
    * Groups a trial type, its manager and provider with the two callbacks bound to them, so a
    * result routed by type reaches the right manager.
    */
   private class TrialSlot<UserDataType extends UserData> {
      final TrialType type;
      final TrialManager<UserDataType> manager;
      final SignInProvider<? extends UserDataType> provider;
      private final FragmentSignUpCallback<UserDataType> signUp;
      private final FragmentSignInCallback<UserDataType> signIn;

      TrialSlot(final TrialType typeArg, final TrialManager<UserDataType> managerArg, final SignInProvider<? extends UserDataType> providerArg) {
         this.type = typeArg;
         this.manager = managerArg;
         this.provider = providerArg;
         this.signUp = new FragmentSignUpCallback<UserDataType>(typeArg, managerArg, providerArg);
         this.signIn = new FragmentSignInCallback<UserDataType>(typeArg, managerArg, providerArg);
      }

      /**
       * Decodes a pending-result bundle into calls on this slot's callbacks. A bundle with neither
       * expected key, or any other request code, is ignored.
       */
      @SuppressWarnings("unchecked")
      void callback(final int requestCode, final Bundle resultBundle) {
         if (requestCode == signInRequestCode) {
            final Serializable account = resultBundle.getSerializable("EXTRA_CB_ACCOUNT");
            // A non-null account of another type ends handling; null passes on, and the callbacks
            // treat it as an empty user.
            if (!(account instanceof UserData) && account != null) {
               return;
            }
            // The success key is present only on results from ActivitySignInCallback.onUserReady;
            // onUserError results carry just the argument.
            if (resultBundle.containsKey("EXTRA_SIGN_IN_CB_SUCCESS")) { // updateToken c/b
               signUp.onUserReady((UserDataType)account, resultBundle.getBoolean("EXTRA_SIGN_IN_CB_SUCCESS"));
            } else if (resultBundle.containsKey("EXTRA_SIGN_IN_CB_ARG")) { // error c/b
               SignInError signInArg = (SignInError)resultBundle.getSerializable("EXTRA_SIGN_IN_CB_ARG");
               // A missing error object is replaced with NoAccountError so onUserError always
               // receives one.
               if (signInArg == null) {
                  signInArg = new NoAccountError();
               }
               signUp.onUserError((UserDataType)account, signInArg);
            }
         } else if (requestCode == startActivityRequestCode) {
            // Launch request from ActivitySignInSender.startActivityForResult; a missing intent is
            // skipped.
            if (resultBundle.containsKey("EXTRA_CB_START_ACTIVITY_FOR_RESULT")) { // start activity
               final Intent intent = resultBundle.getParcelable("EXTRA_CB_START_ACTIVITY_FOR_RESULT_INTENT");
               final int requestCodeArg = resultBundle.getInt("EXTRA_CB_START_ACTIVITY_FOR_RESULT_REQUEST_CODE");
               if (intent != null) {
                  signIn.startActivityForResult(intent, requestCodeArg);
               }
            } else if (resultBundle.containsKey("EXTRA_SIGN_IN_CB_SUCCESS") && resultBundle.containsKey("EXTRA_SIGN_IN_CB_ARG")) {
               final Serializable arg = resultBundle.getSerializable("EXTRA_SIGN_IN_CB_ARG");
               // A null arg counts as success, and onSuccess then turns an empty account into a
               // NoAccountError.
               if (resultBundle.getBoolean("EXTRA_SIGN_IN_CB_SUCCESS") || arg == null) { // sign in success c/b
                  signIn.onSuccess((UserDataType) arg);
               } else { // error sign in c/b
                  signIn.onError((SignInError) arg);
               }
            }
         }
      }
   }

   TrialSlot getMainTrial() {
      return mainTrial;
   }
   TrialSlot getSocialTrial() {
      return socialTrial;
   }
   ProductType getSpecificItem() {
      return specificItem;
   }
   /**
    * Called by SignInCallbackBase.completeSignIn once a sign-in yields a non-empty account.
    */
   void continueTrialWithAccount(final TrialType type, final TrialManager manager, final UserData account) {
      startTrial(type, manager, account);
   }
   /**
    * Used by the loader callback to rebind the views after it merges fresh items.
    */
   void refreshViews() {
      updateViews();
   }
   static int getMainTypeCode() {
      return mainTypeCode;
   }
   static int getSocialTypeCode() {
      return socialTypeCode;
   }

   /**
    * The busy state is set before activation. It is cleared by onTrialLoaded, onTrialError or
    * resetLoading.
    */
   private <UserDataType extends UserData> void startTrial(final TrialType type, final TrialManager<UserDataType> trialManager, final UserDataType account) {
      setAsyncInProgress(true);
      VolumeTrialItem requiredTrial = null;
      // Takes the first item whose trial type matches the manager's; if none matches, null is
      // passed to the manager as is.
      for (VolumeTrialItem trialItem : trialItems) {
         if (trialItem.getType().equals(trialManager.getType())) {
            requiredTrial = trialItem;
            break;
         }
      }
      // CONTINUE activates here at once; any other activation type goes through
      // startTrialWithAccount, which subclasses may override.
      if (trialManager.getActivationType(requiredTrial) == TrialManager.ActivationType.CONTINUE) {
         final Context applicationContext = getContext().getApplicationContext();
         trialManager.activate(applicationContext, account, requiredTrial);
      } else {
         startTrialWithAccount(type, trialManager, account);
      }
   }

   /**
    * Overridable hook; this version repeats the item lookup and activates with the application
    * context. The outcome arrives through onTrialLoaded or onTrialError.
    */
   protected <UserDataType extends UserData> void startTrialWithAccount(final TrialType type, final TrialManager<UserDataType> trialManager, final UserDataType account) {
      VolumeTrialItem requiredTrial = null;
      for (VolumeTrialItem trialItem : trialItems) {
         if (trialItem.getType().equals(trialManager.getType())) {
            requiredTrial = trialItem;
            break;
         }
      }
      final Context applicationContext = getContext().getApplicationContext();
      trialManager.activate(applicationContext, account, requiredTrial);
   }

   /**
    * Example: no error, or any other BillingError, gives true and purchase clicks proceed; a
    * BillingNoError or UnsupportedBillingException gives false and onClick shows the error.
    */
   private boolean isNotBillingBlocked() {
      return billingException == null || (!(billingException instanceof BillingNoError) && !(billingException instanceof UnsupportedBillingException)) ;
   }

   /**
    * Static entry for the host to forward the bundle built in onRequestPermissionsResult. A
    * fragment takes it only if its specific product is the same reference as the one stored and
    * both permission keys are present.
    */
   public static void deliverPendingResults(final FragmentManager fragmentManager, final Bundle resultData) {
      if (fragmentManager != null && resultData != null) {
         for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof TrialFragment) {
               final TrialFragment trial = (TrialFragment)fragment;
               final Object specificItemArg = resultData.getSerializable("EXTRA_SPECIFIC_PURCHASE_ITEM");
               if (specificItemArg instanceof ProductType && (ProductType)specificItemArg == trial.getSpecificPurchaseItem()
               && resultData.containsKey("EXTRA_PERMISSION_RESULT") && resultData.containsKey("EXTRA_PERMISSION_REQ_CODE")) {
                  final Object typeArg = resultData.getSerializable("EXTRA_PERMISSION_REQ_CODE");
                  if (typeArg instanceof TrialType) {
                     trial.handlePermissionResult((TrialType)typeArg, resultData.getInt("EXTRA_PERMISSION_RESULT"));
                  }
               }
            }
         }
      }
   }

   /**
    * On grant, the items are reloaded and the matching slot's trial is started again. A denied
    * SOCIAL request always shows a dialog. A denied MAIN request shows one only when the system
    * would not show a rationale.
    */
   private void handlePermissionResult(final TrialType typeArg, final int result) {
      if (result == PackageManager.PERMISSION_GRANTED) {
         reloadTrialItems();
         final TrialSlot requestTrial = getTrialFor(typeArg);
         if (requestTrial != null) {
            // For SOCIAL, requestTrial being non-null means the social slot exists, so
            // getSocialTrial() is not null here.
            final TrialManager<? extends UserData> requestManager = typeArg.equals(getMainTrial().type) ? getMainTrial().manager : getSocialTrial().manager;
            final trial2.TrialType requestType = requestManager.getType();
            VolumeTrialItem requestTrialItem = null;
            for (VolumeTrialItem trialItem : trialItems) {
               if (trialItem.getType().equals(requestType)) {
                  requestTrialItem = trialItem;
                  break;
               }
            }
            // Without an item of this trial type after the reload, nothing starts and no message
            // is shown.
            if (requestTrialItem == null) {
               return;
            }
            startTrialItem(requestTrial, requestTrialItem);
         }
      } else if (typeArg.equals(TrialType.SOCIAL)) {
         PermissionDialog.showFor(getParentFragmentManager(), PermissionDialog.Reason.noReadPhoneStatePermission);
      } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
         PermissionDialog.showFor(getParentFragmentManager(), PermissionDialog.Reason.noContactsPermission);
      }
   }

   /**
    * Only a CONTINUE activation may proceed without an available provider.
    */
   private <UserDataType extends UserData> void startTrialItem(final TrialSlot<UserDataType> trialSlot, final VolumeTrialItem trialItem) {
      final Context appContext = getContext().getApplicationContext();
      final TrialManager.ActivationType activationType = trialSlot.manager.getActivationType(trialItem);
      // Example: a provider with isSupported false and an activation type other than CONTINUE
      // shows NotAvailableError and starts nothing.
      if (activationType != TrialManager.ActivationType.CONTINUE && !trialSlot.provider.isSupported(appContext)) {
         trialSlot.provider.showError(appContext, this, new NotAvailableError());
         return;
      }
      final UserDataType account = trialSlot.provider.loadUserResult(appContext).getUserData();
      // A cached non-empty account is used directly only for CONTINUE. Otherwise an unsigned user
      // gets the provider's interactive sign-in, whose result returns through onActivityResult and
      // provider.onActivityResult.
      if (!UserDataUtils.isUserEmpty(account) && activationType == TrialManager.ActivationType.CONTINUE) {
         startTrial(trialSlot.type, trialSlot.manager, account);
      } else if (!trialSlot.provider.isSilentSupported(appContext)) {
         trialSlot.provider.startSignIn(appContext, this, new ActivitySignInSender(getActivity(), trialSlot.type));
      } else {
         // Silent fetch: the busy state is set first, and the outcome returns through
         // ActivitySignInCallback to FragmentSignUpCallback.
         setAsyncInProgress(true);
         trialSlot.provider.fetchUser(appContext, this, new ActivitySignInCallback(getActivity(), trialSlot.type));
      }
   }

   /**
    * Returns null for SOCIAL when no social slot was built.
    */
   private TrialSlot<? extends UserData> getTrialFor(final TrialType type) {
      final TrialSlot<? extends UserData> result;
      if (type == TrialType.MAIN) {
         result = getMainTrial();
      } else if (type == TrialType.SOCIAL) {
         result = getSocialTrial();
      } else {
         result = null;
      }
      return result;
   }

   /**
    * True only when every allowed item has expired; items TrialRegistry does not allow are
    * skipped. An empty or all-disallowed list gives true, which disables the start button.
    */
   private boolean allTrialsStarted() {
      boolean started = true;
      for (VolumeTrialItem trialItem : trialItems){
         if(!TrialRegistry.isAllowedVolume(trialItem)){
            continue;
         }
         if (!trialItem.isExpired()) {
            started = false;
            break;
         }
      }
      return started;
   }

   private void setFreemiumVisible(final boolean b) {
      freemiumLayout.setVisibility(b ? View.VISIBLE : View.GONE);
   }

   /**
    * The state goes in as arguments, so restoreState can read it in onCreate even before any
    * instance state has been saved.
    */
   public static <MainTrialData extends UserData, SocialTrialData extends UserData> void showTrialDialog(final FragmentManager supportFragmentManager, final TrialFragment<MainTrialData, SocialTrialData> dialog, final List<Purchase2> purchaseItems , final BillingError billingException, final ProductType specificPurchase, final ProductType fullPackPurchase, final List<VolumeTrialItem> trialItems, final String volumeName, final FreemiumBundle freemiumBundle) {
      final Bundle bundle = new Bundle();
      saveState(bundle, purchaseItems, billingException, specificPurchase, fullPackPurchase, trialItems, volumeName, freemiumBundle);
      dialog.setArguments(bundle);
      dialog.show(supportFragmentManager, fragmentTag);
   }

   /**
    * Does nothing until trialLayout is set. Items with an end time disable the button of the slot
    * whose type they match. The timer is cancelled and the progress view replaces the loading
    * view.
    */
   private void disableTrialControls() {
      if (!trialLayout) {
         return;
      }
      for (VolumeTrialItem trialItem : trialItems) {
         if (trialItem.hasEndTime()) {
            if (trialItem.getType().equals(getMainTrial().manager.getType())) {
               googlePlusTrialButton.setEnabled(false);
            } else if (trialItem.getType().equals(getSocialTrial().manager.getType())) {
               if (secondaryButton != null) {
                  secondaryButton.setEnabled(false);
               }
            }
         }
         if (!TrialRegistry.isAllowedVolume(trialItem)) {
            if (secondaryButton != null) {
               secondaryButton.setEnabled(false);
            }
         }
      }
      if (freemiumTimer != null) {
         freemiumTimer.cancel();
      }
      loadingView.setVisibility(View.GONE);
      progressView.setVisibility(View.VISIBLE);
      startTrialButton.setVisibility(View.GONE);
      closeButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
   }

   /**
    * Rebinds both purchase buttons and the summary, picks the start label, recomputes enabled
    * states, then updates the freemium status and timer by mode. It needs restoreState and
    * onCreateView to have run.
    */
   private void updateViews() {
      bindPurchaseButton(fullPackButton, fullPackItem, com.torvibex.tcplugins_ntfs_rp.StringIds.buyFullPackTitle, com.torvibex.tcplugins_ntfs_rp.StringIds.buyFullPackSubtitle);
      bindPurchaseButton(specificPurchaseButton, specificItem, com.torvibex.tcplugins_ntfs_rp.StringIds.buySpecificTitle, com.torvibex.tcplugins_ntfs_rp.StringIds.buySpecificSubtitle);
      summaryTextView.setText(AppUtils.getScheduleSummary(trialItems, summaryTextView.getResources()));
      boolean isPermanent = false;
      boolean isActiveOrInactive = false;
      // Both flags stay true once set. Example: one permanent inactive item and one timed active
      // item give true and true, so the default label is shown.
      for (VolumeTrialItem trialItem : trialItems) {
         if(!TrialRegistry.isAllowedVolume(trialItem)){
            continue;
         }
         if (!isPermanent) {
            isPermanent = !trialItem.hasEndTime();
         }
         if (!isActiveOrInactive) {
            isActiveOrInactive = trialItem.isActive();
         }
      }
      startTrialButton.setText(getText(isPermanent && !isActiveOrInactive ? com.torvibex.tcplugins_ntfs_rp.StringIds.startTrialPermanent : com.torvibex.tcplugins_ntfs_rp.StringIds.startTrialDefault));
      // Null keeps the current busy flag and only recomputes the controls from it.
      setAsyncInProgress(null);
      disableTrialControls();
      final boolean allStarted = allTrialsStarted();
      // Example: not all started, and a timed trial present, gives true; all started gives false
      // whatever the other flags are.
      freemiumBundle.patchTrialState(!allStarted && (!isPermanent || isActiveOrInactive));
      switch (freemiumBundle.mode) {
         case FREEMIUM_MOUNT :
            statusTextView.setText(getString(allStarted ? com.torvibex.tcplugins_ntfs_rp.StringIds.freemiumStatusTrialsStarted : com.torvibex.tcplugins_ntfs_rp.StringIds.freemiumStatusTrialsAvailable, freemiumBundle.volumeType.toString().replace("VOLUME_", "")));
            final String format = getString(com.torvibex.tcplugins_ntfs_rp.StringIds.freemiumTimerFormat, String.valueOf(freemiumSecondsLeft)).replace("###", freemiumBundle.volumeType.toString()).replace("VOLUME_", "");
            freemiumTimerView.setVisibility(View.VISIBLE);
            freemiumTimerView.setText(format);
            // Keeps the old timer's remaining seconds before it is cancelled, so the new timer
            // continues the countdown.
            if (freemiumTimer != null) {
               freemiumSecondsLeft = ((CountdownThread)freemiumTimer).secondsLeft;
               freemiumTimer.cancel();
            }
            // New timer for the freemium mount action; it restores the paused state, and in trial
            // layout it is cancelled right after starting.
            freemiumTimer = new CountdownThread(getActivity(), freemiumSecondsLeft, getString(com.torvibex.tcplugins_ntfs_rp.StringIds.freemiumTimerFormat).replace("###", freemiumBundle.volumeType.name()).replace("VOLUME_", ""), freemiumTimerView, new PermissionAwareMountAction(getActivity(), freemiumBundle, this));
            freemiumTimer.start();
            if (freemiumPaused) {
               freemiumTimer.pause();
            }
            if  (trialLayout) {
               freemiumTimer.cancel();
            }
            break;
         // Any other mode hides the timer and the referral image and shows the plain trial status.
         default:
            freemiumTimerView.setVisibility(View.GONE);
            referralImageView.setVisibility(View.GONE);
            statusTextView.setText(getString(com.torvibex.tcplugins_ntfs_rp.StringIds.trialStatus));
            break;
      }
   }

   /**
    * The tag holds the matched purchase so onClick can pass it to PurchaseCallback. With no match
    * the button is hidden, and any "###" in the text is replaced by the product label.
    */
   private void bindPurchaseButton(Button button, ProductType item, int suffix, int string) {
      Purchase2 purchase = VolumeTypeNames.findPurchase(this.purchaseItems, item);
      button.setTag(purchase);
      button.setOnClickListener(this);
      if(purchase != null) {
         button.setText(AppUtils.getFormattedString(button.getResources(), purchase.getSkuDetails(), suffix, string).replace("###", item.getLabel()));
         button.setVisibility(View.VISIBLE);
      } else {
         button.setVisibility(View.GONE);
      }
   }

   /**
    * Fetches fresh items for the volume type of the first current item. An empty result keeps the
    * old list.
    */
   private void reloadTrialItems() {
      final Context context = getContext();
      if (trialItems != null && context != null) {
         ArrayList<VolumeTrialItem> items = (ArrayList<VolumeTrialItem>) TrialLoaderCallbacks.fetchAllItems(context, true, false, trialItems.get(0).getVolumeType());
         if (!items.isEmpty()) {
            trialItems = items;
         }
      }
   }

   /**
    * For each optional key, a missing value clears the field and a value of the wrong type leaves
    * it unchanged. Timer seconds and paused state come only from saved instance state, so fresh
    * arguments get the defaults.
    */
   private void restoreState(final Bundle bundle) {
      final Object purchaseItemsList = bundle.getSerializable("EXTRA_PURCHASE_ITEM_LIST");
      if (purchaseItemsList == null) {
         purchaseItems = null;
      } else if (purchaseItemsList instanceof List) {
         purchaseItems = (List<Purchase2>)purchaseItemsList;
      }

      final Object exception = bundle.getSerializable("EXTRA_BILLING_EXCEPTION");
      if (exception == null) {
         billingException = null;
      } else if (exception instanceof BillingError) {
         billingException = (BillingError)exception;
      }

      final Object specificItemState = bundle.getSerializable("EXTRA_SPECIFIC_PURCHASE_ITEM");
      if (specificItemState == null) {
         specificItem = null;
      } else if (specificItemState instanceof ProductType) {
         specificItem = (ProductType)specificItemState;
      }

      final Object fullPackState = bundle.getSerializable("EXTRA_FULLPACK_PURCHASE_ITEM");
      if (fullPackState == null) {
         fullPackItem = null;
      } else if (fullPackState instanceof ProductType) {
         fullPackItem = (ProductType)fullPackState;
      }
      freemiumSecondsLeft = bundle.getInt("EXTRA_FREEMIUM_TIMER", FreemiumPolicy.MAX_VOLUMES);
      freemiumPaused = bundle.getBoolean("EXTRA_FREEMIUM_TIMER_PAUSED", false);
      trialItems = (ArrayList<VolumeTrialItem>)bundle.getSerializable("EXTRA_TRIAL_ITEMS");
      volumeName = bundle.getString("EXTRA_VOLUME_NAME");
      freemiumBundle = (FreemiumBundle)bundle.getSerializable("EXTRA_FREEMIUM_BUNDLE");
      trialLayout = bundle.getBoolean("EXTRA_TRIAL_LAYOUT");
      asyncCycleInProgress = bundle.getBoolean("EXTRA_TRIAL_ASYNC_CYCLE_IN_PROGRESS");
   }

    /**
     * The main provider gets the result first. The social provider gets it only if the main one
     * did not consume it, and super is called only when a social slot exists and neither provider
     * consumed it.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
       if (!getMainTrial().provider.onActivityResult(this, requestCode, resultCode, data)) {
          if (getSocialTrial() != null && !getSocialTrial().provider.onActivityResult(this, requestCode, resultCode, data)) {
             super.onActivityResult(requestCode, resultCode, data);
          }
       }
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        // Refreshed on every attach, so the static reference follows the newest instance.
        activityRef = new WeakReference<FragmentActivity>(getActivity());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BillingConnector provider = AppUtils.getBillingConnector(getActivity());
        if (provider != null) {
            provider.setPurchaseListener(this);
        }
        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);
        TrialLoaderCallbacks.restartLoaders(androidx.loader.app.LoaderManager.getInstance(this), trialLoaderCallback, false);
    }

    public ProductType getSpecificPurchaseItem() {
        return specificItem;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.trialDialog, container, false);

        fullPackButton = (Button) view.findViewById(ViewIds.buyFullPack);
        specificPurchaseButton = (Button) view.findViewById(ViewIds.buySpecific);
        summaryTextView = (TextView)view.findViewById(ViewIds.trialSummary);
        startTrialButton = (Button) view.findViewById(ViewIds.startTrial);
        closeButton  = (Button) view.findViewById(ViewIds.close);
        statusTextView = (TextView) view.findViewById(ViewIds.freemiumStatus);
        freemiumTimerView = (TextView) view.findViewById(ViewIds.freemiumTimer);
        signInButton = (Button) view.findViewById(ViewIds.signIn);
        freemiumLayout = view.findViewById(ViewIds.freemiumLayout);
        googlePlusTrialButton = (Button) view.findViewById(ViewIds.googlePlusTrial);
        progressView = view.findViewById(ViewIds.trialProgress);
        loadingView = view.findViewById(ViewIds.trialLoading);
        referralImageView = (ImageView) view.findViewById(ViewIds.referralImage);
        contentView = view.findViewById(ViewIds.progressOverlay);
        scrollView = (ScrollView) view.findViewById(ViewIds.scrollView);

        startTrialButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        googlePlusTrialButton.setOnClickListener(this);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }
        closeButton.setOnClickListener(this);
        referralImageView.setOnClickListener(this);

        setFreemiumVisible(false);
        updateViews();
        ImageLoadTask.loadInto(getActivity(), DrawableIds.referralBanner, referralImageView, scrollView);
        return view;
    }

    /**
     * An active result dismisses the dialog and tells a VolumeListener host. An expired result
     * rebinds the views and shows a toast. Any other result is reported as an error. In each case
     * the change is broadcast afterwards.
     */
    @Override
    public void onTrialLoaded(final VolumeTrialItem result) {
       setAsyncInProgress(false);
       final FragmentActivity activity = getActivity();
       if (result.isActive()) {
          if (freemiumTimer != null) {
             freemiumTimer.cancel();
          }
          dismiss();
          if (activity instanceof VolumeListener) {
             ((VolumeListener)activity).onResult(result.getVolumeType(), volumeName);
          }
       } else if (result.isExpired()) {
          updateViews();
          final String volumeName = VolumeTypeNames.nameOf(result.getVolumeType());
          // An end time of exactly -1001 selects the unavailable message; any other value selects
          // the already-used message.
          Toast.makeText(activity, result.getEndTime() == -1001L ? getString(com.torvibex.tcplugins_ntfs_rp.StringIds.trialUnavailable, volumeName) : getString(com.torvibex.tcplugins_ntfs_rp.StringIds.trialAlreadyUsed, volumeName), Toast.LENGTH_LONG).show();
       } else {
          onTrialError(result.getType(), new IllegalStateException("We should not receive not started trial items in onStarted"));
       }
       trial.TrialLoaderCallbacks.sendChanged(activity, result);
    }

   @Override
    public void onDestroy() {
        super.onDestroy();
        final BillingConnector provider = AppUtils.getBillingConnector(getActivity());
        if (provider != null) {
            provider.removePurchaseListener(this);
        }
        if (freemiumTimer != null) {
            freemiumTimer.cancel();
        }
    }

   /**
    * Host entry for pending-result extras from ActivityResultSender; the type extra picks the
    * slot, and unknown or missing types are ignored.
    */
   public void onSignInCallback(final int requestCode, final Bundle resultBundle) {
      final Serializable typeArg = resultBundle.getSerializable("EXTRA_SIGN_IN_CB_TYPE");
      if (typeArg instanceof TrialType) {
         final TrialSlot<? extends UserData> trialSlot = getTrialFor((TrialType)typeArg);
         if (trialSlot != null) {
            trialSlot.callback(requestCode, resultBundle);
         }
      }
   }

   public void cancelTrial() {
       if (freemiumTimer != null) {
           freemiumTimer.cancel();
       }
       dismiss();
   }

   @Override
    public void onFailure(final BillingError error) {
       PluginLog.logDebug("--- onPurchasedError: " + error);
       AppUtils.showConsentDialog(activityRef.get(), error);
    }

    @Override
    public void onPurchased(final Purchase2 purchase) {
       final String productType = String.valueOf(purchase.getType());
       PluginLog.logDebug("--- onPurchasedResult: " + productType + ", " + purchase.getPurchaseState());
   }
   /**
    * The host pushes new purchases and error here; the purchase buttons and the rest of the views
    * are then rebound.
    */
   public void setPurchaseState(final List<Purchase2> items, final BillingError error) {
       billingException = error;
       purchaseItems = items;
       updateViews();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
       if (TrialType.isValidRequestCode(requestCode)) {
          final FragmentActivity context = getActivity();
          if (grantResults.length > 0 && context != null) {
             final Bundle resultBundle = new Bundle(3);
             resultBundle.putSerializable("EXTRA_SPECIFIC_PURCHASE_ITEM", specificItem);
             resultBundle.putInt("EXTRA_PERMISSION_RESULT", grantResults[0]);
             resultBundle.putSerializable("EXTRA_PERMISSION_REQ_CODE", TrialType.fromRequestCode(requestCode));
             AppUtils.startPendingResultForItem(context, "PROCESS_PERMISSION_ACTION", specificItem, permissionRequestCode, resultBundle, false);
             trial.TrialLoaderCallbacks.sendAllChanged(getContext());
          }
       } else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       }
    }

   /**
    * Merges loaded items into trialItems, only for the volume types of the specific product. An
    * entry is replaced when both trial type and volume type match; loaded items with no matching
    * entry are not added.
    */
   private final trial.TrialLoaderCallbacks trialLoaderCallback = new trial.TrialLoaderCallbacks() {
      @Override
      protected Context getContext() {
         return TrialFragment.this.getContext();
      }

      @Override
      protected void onAllLoaded(final SparseArray<List<VolumeTrialItem>> store) {
         for (int arg = 0, size = store.size(); arg < size; arg++) {
            final List<VolumeTrialItem> result = store.valueAt(arg);
            if (result != null) {
               for (VolumeTrialItem resultItem : result) {
                  for (VolumeInfo.VolumeType volume : VolumeTypeNames.getVolumeTypes(getSpecificItem())) {
                     if (resultItem != null && resultItem.getVolumeType().equals(volume)) {
                        for (int j = 0; j < trialItems.size(); j++) {
                           if (trialItems.get(j).getType().equals(resultItem.getType())
                           && trialItems.get(j).getVolumeType().equals(resultItem.getVolumeType())) {
                              trialItems.set(j, resultItem);
                              break;
                           }
                        }
                     }
                  }
               }

            }
         }
         // Loading may finish before or after the view exists; without a view, the merge still
         // happens and the views are bound later by onCreateView.
         if (getView() != null) {
            refreshViews();
         }
      }
   };

   @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

   @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        saveState(outState, purchaseItems, billingException, specificItem, fullPackItem, trialItems, volumeName, freemiumBundle);
        outState.putBoolean("EXTRA_TRIAL_LAYOUT", trialLayout);
        outState.putBoolean("EXTRA_TRIAL_ASYNC_CYCLE_IN_PROGRESS", asyncCycleInProgress);
        if (freemiumTimer != null) {
            outState.putInt("EXTRA_FREEMIUM_TIMER", ((CountdownThread)freemiumTimer).secondsLeft);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final View view = getView();
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
                @Override
                public void run() {
                   getMainTrial().manager.setListener(TrialFragment.this);
                   if (getSocialTrial() != null) {
                      getSocialTrial().manager.setListener(TrialFragment.this);
                   }
                }
            });
    }

   @Override
   public void onComplete() {
   }
   @Override
    public void onClick(final View view) {
       final int id = view.getId();
       if (id == ViewIds.startTrial) {
          if (AppUtils.isUnsupported()) {
             for (VolumeTrialItem trialItem : trialItems) {
                if (getMainTrial().manager.getType().equals(trialItem.getType())) {
                   startTrialItem(getMainTrial(), trialItem);
                   break;
                }
             }
          } else {
             VolumeTrialItem trialItem = null;
             for (VolumeTrialItem item: trialItems) {
                if (item.isActive()) {
                   trialItem = item;
                   break;
                }
             }
             if (trialItem != null) {
                startTrialItem(getMainTrial().manager.getType().equals(trialItem.getType()) ? getMainTrial() : getSocialTrial(), trialItem);
             } else {
                trialLayout = true;
                disableTrialControls();
             }
          }
       } else if (id == ViewIds.close) {
          if (freemiumTimer != null) {
             freemiumTimer.cancel();
          }
          dismiss();
      } else if (id == ViewIds.googlePlusTrial) {
          PluginLog.logDebug("Try to active Google+ trial");
         for (VolumeTrialItem trialItem : trialItems) {
            if (trialItem.getType().equals(getMainTrial().manager.getType())) {
               startTrialItem(getMainTrial(), trialItem);
               break;
            }
         }
      } else if (id == ViewIds.referralImage) {
          MessageDialog2.newInstance(getChildFragmentManager(), "com.oup.elt.oald10_gp&referrer=utm_source%3Dps_plugin_ad", 0, com.torvibex.tcplugins_ntfs_rp.StringIds.referralDialogText).setDismissListener(new DismissListener() {
              @Override
              public void onDismissed() {
                  freemiumTimer.resumeCountdown();
              }
          });
          freemiumTimer.pause();
      } else if (isNotBillingBlocked()) {
          final Object tag = view.getTag();
          final FragmentActivity context = getActivity();
          if (tag instanceof Purchase2 && context instanceof PurchaseCallback) {
              ((PurchaseCallback)context).onPurchaseFound((Purchase2)tag);
          }
        }  else if (billingException != null) {
          billingException.show(getContext());
      }
    }

   @Override
   public void onTrialError(final trial2.TrialType type, final Exception ex) {
      setAsyncInProgress(false);
      updateViews();
      String message = getString(com.torvibex.tcplugins_ntfs_rp.StringIds.startTrialError);
      Exception exception = ex;
      if (ex instanceof ApiException) {
         final String errorMessage = ((ApiException)ex).getMessage();
         if (!TextUtils.isEmpty(errorMessage)) {
            message = errorMessage;
         }
         final Throwable cause = ((ApiException)ex).getCause();
         if (cause instanceof Exception) {
            exception = (Exception) cause;
         }
      }
      MessageDialog.newForMessage(getParentFragmentManager(), "START_TRIAL_ERROR", message);
      if (!(exception instanceof IOException)) {
         final Bundle params = new Bundle();
         params.putString("MESSAGE", TextUtils.isEmpty(exception.getMessage()) ? exception.getClass().getName() : exception.getMessage());
         new AnalyticsBuilder().setContext(getContext()).log("START_TRIAL_ERROR", params);
      }
   }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (freemiumTimer != null) {
            freemiumSecondsLeft = ((CountdownThread)freemiumTimer).secondsLeft;
            freemiumPaused = ((CountdownThread)freemiumTimer).paused;
            freemiumTimer.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
       getMainTrial().manager.setListener(null);
        if (freemiumTimer != null) {
            freemiumTimer.cancel();
        }
       if (getSocialTrial() != null) {
          getSocialTrial().manager.setListener(null);
        }
    }

   /**
    * Null keeps the flag and only recomputes the controls. Example: busy false with an unexpired
    * allowed item enables start, enables sign-in, hides the overlay and makes the dialog
    * cancelable.
    */
   void setAsyncInProgress(final Boolean started) {
      if (started != null) {
         asyncCycleInProgress = started;
      }
      final boolean allStarted = allTrialsStarted();
      startTrialButton.setEnabled(!allStarted && !asyncCycleInProgress);
      signInButton.setEnabled(!asyncCycleInProgress);
      if (contentView != null) {
         contentView.setVisibility(!asyncCycleInProgress ? View.GONE : View.VISIBLE);
      }
      setCancelable(!asyncCycleInProgress);
   }
}
