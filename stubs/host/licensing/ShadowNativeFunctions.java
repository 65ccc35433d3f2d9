// Stand-in for the licensing library (native-lib) behind shdd.android.components.licensing.NativeFunctions:
// it holds no licence and refuses every one. The client is created (op 1); the licence server's sign-in
// (op 6) refuses the sign-in code; licence look-ups, reports and loads (ops 25, 30, 31) answer "no trial";
// the server address (op 35) is not given, so no hub connection is made. It never returns a licence.
package licensing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import shdd.android.components.licensing.LslError;
import shdd.android.components.licensing.LslResult;

@Implements(className = "shdd.android.components.licensing.NativeFunctions", isInAndroidSdk = false)
public class ShadowNativeFunctions {

    /** Answer of the licence server's sign-in. */
    public static final int SIGN_IN_REFUSED = LslError.O;
    /** Answer for a licence: there is no trial for it. */
    public static final int LICENCE_REFUSED = LslError.t0;

    @Implementation
    protected static void enableExtraLogs(boolean enable) {
    }

    @Implementation
    protected static Object native1(int operation, Object context) {
        if (operation == 33 || operation == 34) {
            return "LOCAL-MACHINE";
        }
        return Integer.valueOf(LslError.INTERNAL_ERROR);
    }

    @Implementation
    protected static Object native2(int operation, String s1, String s2, String s3, String s4, String s5, Object context) {
        switch (operation) {
            case 6:
                return new LslResult(SIGN_IN_REFUSED, null);
            case 31:
                return new LslResult(LICENCE_REFUSED, null);
            default:
                return new LslResult(LslError.INVALID_ARGUMENT, null);
        }
    }

    @Implementation
    protected static Object native3(int operation, String s1, String s2, String s3, String s4, String s5, String s6,
                                    long l1, int i1, int i2, Object context) {
        return operation == 1 ? new LslResult(LslError.SUCCESS, null) : new LslResult(LslError.INVALID_ARGUMENT, null);
    }

    @Implementation
    protected static Object native4(int operation, String s1, String s2, String s3, String s4, Object[] values, Object context) {
        if (operation != 32 || values == null) {
            return Integer.valueOf(LslError.INVALID_ARGUMENT);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (s1 != null) {
                digest.update(s1.getBytes(StandardCharsets.UTF_8));
            }
            for (Object value : values) {
                digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return Integer.valueOf(LslError.INTERNAL_ERROR);
        }
    }

    @Implementation
    protected static Object native5(int operation, long[] randoms, Object context) {
        return Integer.valueOf(LslError.INVALID_ARGUMENT);
    }

    @Implementation
    protected static Object native6(int operation, Object[] values, int flag, Object context) {
        switch (operation) {
            case 25:
                return new LslResult(LICENCE_REFUSED, null);
            case 30:
                return Integer.valueOf(LICENCE_REFUSED);
            default:
                return Integer.valueOf(LslError.INVALID_ARGUMENT);
        }
    }
}
