package pendingflags;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class PendingIntentFlags {

    /**
     * FLAG_MUTABLE where the platform supports it, otherwise 0, so it can be OR-ed into flags on
     * any API level.
     */
    public static final int MUTABLE_FLAG;

    static {
        int sdkInt = Build.VERSION.SDK_INT;
        int flags = PendingIntent.FLAG_MUTABLE;

        // FLAG_MUTABLE applies from Android S: API 31, or an S-or-later preview running on API 30.
        if (sdkInt < Build.VERSION_CODES.S)
        {
            if (sdkInt >= Build.VERSION_CODES.R)
            {
                String codename = Build.VERSION.CODENAME;
                // Only a single-letter codename from S to Z counts as an S-or-later preview. Any
                // other codename gets 0.
                if (codename.length() != 1 || codename.charAt(0) < 'S' || codename.charAt(0) > 'Z')
                    flags = 0;
            }
            else
            {
                flags = 0;
            }
        }
        MUTABLE_FLAG = flags;
    }

    // The broadcast is created with the given request code.
    public static PendingIntent createBroadcast(
            Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
