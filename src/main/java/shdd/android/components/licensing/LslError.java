/*
 * Defines the numeric error codes in two ranges, 0 to 13 and 0x101 to 0x108, and wraps one code in
 * an object.
 */
package shdd.android.components.licensing;

/**
 * Error code of the licensing library. The library and its Java up-calls exchange these codes as
 * plain ints; {@link LslResult} carries one together with a result value.
 */
public class LslError
{
	/**
	 * Zero means success; LslResult.isFailed also counts NOT_LOADED as no failure.
	 */
	public static final int SUCCESS = 0;
	public static final int INTERNAL_ERROR = 1;
	public static final int INVALID_ARGUMENT = 2;
	public static final int DEVICE_ID_ERROR = 3;
	/** The licence is not loaded yet: not a failure, the caller asks again later. */
	public static final int NOT_LOADED = 4;
	public static final int FILE_NOT_READABLE = 5;
	public static final int INVALID_REQUEST = 6;
	public static final int NO_RESPONSE = 7;
	public static final int DIGEST_FAILED = 8;
	public static final int ALGORITHM_UNAVAILABLE = 9;
	public static final int CIPHER_FAILED = 10;
	public static final int INVALID_FORMAT = 11;
	public static final int RSA_DECRYPT_FAILED = 12;
	public static final int SIGNATURE_FAILED = 13;

	/** No user or sign-in code to sign in with. */
	public static final int e = 0x101;
	/** The sign-in code was rejected by the licence server. */
	public static final int O = 0x102;
	/** Too many sign-in attempts. */
	public static final int d = 0x103;
	/** The session is no longer signed in: sign in again and retry. */
	public static final int K = 0x104;
	/** Connection errors, reported to callers as IOException. */
	public static final int v = 0x105;
	public static final int w = 0x106;
	public static final int i = 0x107;
	/** No trial is available for the product. */
	public static final int t0 = 0x108;

	/**
	 * Fixed at construction, and no range check is done, so any int is accepted.
	 */
	private final int code;

	public LslError(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		// e.g. NOT_LOADED prints as "LslError 4" and t0 as "LslError 264".
		return "LslError " + code;
	}
}
