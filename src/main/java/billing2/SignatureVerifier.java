package billing2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;

public final class SignatureVerifier {
    /**
     * Signature verification method.
     * @param context the application context
     * @return zero if it's ok otherwise non zero
     */
    public static int checkSignature(final Context context) {
        // Returns 0 when any signing certificate matches, 1 when none does, and -1 on any
        // exception, such as a missing fingerprint resource or null signatures.
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, which appends a newline, hence the trim. A 20-byte
                // SHA-1 digest gives 28 characters.
                final String fingerprint = Base64.encodeToString(md.digest(), 0);
                if (TextUtils.equals(getFingerprint(context), fingerprint.trim())) {
                    return 0;
                }
            }
            return 1;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Method obtains string fingerprint from string resource `fingerprint`.
     * @param context the application context
     * @return a string in Base64 representation
     */
    private static String getFingerprint(final Context context) {
        // getIdentifier returns 0 for a missing resource, so getString throws and checkSignature
        // returns -1.
        return context.getString(
                context.getResources().getIdentifier("fingerprint",
                        "string", context.getPackageName())).trim();
    }
}
