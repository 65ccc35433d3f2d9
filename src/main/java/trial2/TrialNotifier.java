package trial2;

import android.content.Context;

public class TrialNotifier {

    private static TrialStateListener listener;

    public static void refreshTrials(Context context) {
        if (listener != null) {
            listener.onTrialsRefreshed(context);
        }
    }

    public static boolean hasAnyTrial(Context context) {
        for (TrialType type : TrialType.values()) {
            // getRegistry throws for a type without a case, so every TrialType needs a registry
            // here.
            if (!TrialRegistry.getRegistry(type).getCatalog().getTrials(context).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first non-null listener is kept. Later calls are ignored and there is no way to
     * clear it.
     */
    public static void setListener(TrialStateListener trialStateListener) {
        if (listener == null) {
            listener = trialStateListener;
        }
    }

    /**
     * Checks whether there are any trials and notifies the current {@link TrialStateListener}
     * (if there is one) of the result.
     *
     * @param context the application context
     * @return a boolean indicating if there are any trials.
     */
    public static boolean refreshAndNotify(final Context context) {
        // Computed whether or not a listener is set, so the return value holds without one.
        final boolean hasTrial = hasAnyTrial(context);

        if (listener != null) {
            listener.onTrialStateChanged(context, hasTrial);
        }

        return hasTrial;
    }

    public interface TrialStateListener {

        /**
         * Method that will be invoked when the trials are refreshed
         *
         * @param context the application context
         */
        void onTrialsRefreshed(Context context);

        /**
         * Method that will be invoked with the current trial state.
         *
         * @param context the application context
         * @param hasTrial boolean indicating if there are any trials.
         */
        void onTrialStateChanged(Context context, boolean hasTrial);
    }
}
