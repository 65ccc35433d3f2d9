/*
 * Binds Java to the native library loaded from native-lib. The native methods take an operation
 * code plus strings, arrays or numbers and return a plain Object that callers such as
 * LicenseClient must type-check. The private static helpers perform HTTP requests, crypto through
 * CryptoUtils and device-id lookup. They also build or unpack LslResult, Pair, NameValuePair,
 * CustomerInfo and ProductUpdateInfo objects. The request, crypto and device-id helpers return an
 * LslResult error instead of throwing, while the getPrimitive helpers throw on a wrong type.
 */
package shdd.android.components.licensing;

import android.content.Context;
import android.provider.Settings;
import android.util.Pair;

import model.CustomerInfo;
import model.ProductUpdateInfo;
import data.LicenseStatus;
import data.NameValuePair;

import java.util.ArrayList;

class NativeFunctions
{

	/* Native Lib Loading */

	static
	{
		// Runs when the class loads, so the library must be present before any native method or
		// LicenseClient call.
		System.loadLibrary("native-lib");
	}

	static native void enableExtraLogs(boolean enable);

	static native Object native6(int operation, Object[] mInt, int mBool, Object mObj);

	static native Object native5(int operation, long[] randoms, Object context);

	static native Object native1(int operation, Object context);

	static native Object native4(int operation, String mString1, String mString2,
			String mString3, String mString4, Object[] mInt, Object context);

	static native Object native3(int operation, String mString1, String mString2,
			String mString3, String mString4, String mString5, String mString6, long longValOrNull1, int intValOrNull1, int intValOrNull2, Object context);

	static native Object native2(int operation, String mString1, String mString2,
			String mString3, String mString4, String mString5, Object context);

	/**
	 * A null res gives INVALID_ARGUMENT before anything else; headers must be null or a
	 * NameValuePair array.
	 */
	private static Object s_sendHttpFileRequest(String address, String method, Object requestHeaders,
			String postText, String postFileName, String postFileContentType, Object res)
	{
		Object lslRes = null;

		if (null == res)
			return new LslResult(LslError.INVALID_ARGUMENT, null);

		try
		{
			ArrayList<Pair<String, String>> headerList = new ArrayList<>();

			if (requestHeaders != null)
			{
				if (!(requestHeaders instanceof NameValuePair[]))
					return new LslResult(LslError.INVALID_ARGUMENT, null);

				for (NameValuePair nvp : (NameValuePair[]) requestHeaders)
				{
					// Pairs with an empty name or value are dropped. A null name or value throws
					// inside the try and turns the whole call into INTERNAL_ERROR.
					if (!nvp.getName().isEmpty() && !nvp.getValue().isEmpty())
						headerList.add(new Pair<>(nvp.getName(), nvp.getValue()));
				}
			}

			lslRes = HttpRequester.uploadFile(address, method, headerList.toArray(new
							Pair[0]),
					postText, postFileName, postFileContentType, res);
		}
		catch (Exception ex)
		{
			lslRes = new LslResult(LslError.INTERNAL_ERROR, null);
		}

		return lslRes;
	}

	/**
	 * Each crypto helper forwards to CryptoUtils and maps any exception to an INTERNAL_ERROR
	 * result, so the caller gets an Object either way.
	 */
	private static Object c_decryptData(String s, byte[] bytes, Object o) {
		try
		{
			return CryptoUtils.blowfishDecrypt(s, bytes, o);
		}
		catch (Exception e)
		{
			return new LslResult(LslError.INTERNAL_ERROR, null);
		}
	}

	private static Object c_encryptData(String s, byte[] bytes, Object o) {
		try
		{
			return CryptoUtils.blowfishEncrypt(s, bytes, o);
		}
		catch (Exception e)
		{
			return new LslResult(LslError.INTERNAL_ERROR, null);
		}
	}

	private static Object c_hashDataSHA256(byte[] bytes, Object o) {
		try
		{
			return CryptoUtils.sha256(bytes, o);
		}
		catch (Exception e)
		{
			return new LslResult(LslError.INTERNAL_ERROR, null);
		}
	}

	private static Object c_md5(byte[] bytes, Object o) {
		try
		{
			return CryptoUtils.md5(bytes, o);
		}
		catch (Exception e)
		{
			return new LslResult(LslError.INTERNAL_ERROR, null);
		}
	}

	private static Object c_hashDataSHA512(byte[] bytes, Object o) {
		try
		{
			return CryptoUtils.sha512(bytes, o);
		}
		catch (Exception e)
		{
			return new LslResult(LslError.INTERNAL_ERROR, null);
		}
	}

	private static Object c_rsaDecryptData(String s, byte[] bytes, Object o) {
		try
		{
			return CryptoUtils.rsaDecrypt(s, bytes, o);
		}
		catch (Exception e)
		{
			return new LslResult(LslError.INTERNAL_ERROR, null);
		}
	}

	private static Object c_verifySignatureSHA384(String s, String s1, String s2, Object o) {
		try
		{
			return CryptoUtils.verifySignature(s, s1, s2, o);
		}
		catch (Exception e)
		{
			return new LslResult(LslError.INTERNAL_ERROR, null);
		}
	}

	private static Object createCustomerInfo(String s, String s1, String s2) {
		return new CustomerInfo(s, s1, s2);
	}

	/**
	 * A non-LslResult argument, null included, reads as INTERNAL_ERROR instead of failing.
	 */
	private static Object getLslStatusError(Object obj)
	{
		if (obj instanceof LslResult) return ((LslResult) (obj)).getError();
		else return LslError.INTERNAL_ERROR;
	}

	private static Object getLslStatusResult(Object object)
	{
		if (object instanceof LslResult)
			return ((LslResult) (object)).getResult();
		else
			return null;
	}

	private static Object getNameValuePairValue(Object object)
	{
		if (object instanceof NameValuePair)
		{
			NameValuePair nvp = (NameValuePair) object;
			String val = nvp.getValue();
			return val;
		}
		else return null;
	}

	private static Object getNameValuePairName(Object object)
	{
		if (object instanceof NameValuePair)
		{
			NameValuePair nvp = (NameValuePair) object;
			String name = nvp.getName();
			return name;
		}
		else return null;
	}

	/**
	 * Returns the second element only when it is a byte array; anything else yields null.
	 */
	private static Object getPairSecond(Object obj)
	{
		if (obj instanceof Pair)
		{
			Pair p = (Pair) obj;
			Object retVal = p.second;
			if (retVal instanceof byte[]) return retVal;
			else return null;
		}
		else return null;
	}

	/**
	 * Returns either the Integer first element or the INTERNAL_ERROR constant, so the caller must
	 * check which type came back.
	 */
	private static Object getPairFirst(Object obj)
	{
		if (!(obj instanceof Pair))
			return LslError.INTERNAL_ERROR;

		Pair<Integer, Object> p = (Pair<Integer, Object>) obj;

		Object retVal = p.first;
		if (!(retVal instanceof Integer))
			return LslError.INTERNAL_ERROR;

		return retVal;
	}

	/**
	 * These three throw Bad input data for null or any other boxed type; no conversion between
	 * Integer, Long and Boolean is attempted.
	 */
	private static int getPrimitiveInt(Object obj) throws Exception
	{
		if (!(obj instanceof Integer))
			throw new Exception("Bad input data");

		return (int) obj;
	}

	private static long getPrimitiveLong(Object obj) throws Exception
	{
		if (!(obj instanceof Long))
			throw new Exception("Bad input data");

		return (long) obj;
	}

	private static boolean getPrimitiveBoolean(Object obj) throws Exception
	{
		if (!(obj instanceof Boolean))
			throw new Exception("Bad input data");

		return (boolean)obj;
	}

	/**
	 * A null array is ignored, which matches createNameValuePairArray returning null for size 0;
	 * index must lie within the array.
	 */
	private static void addNameValuePair(Object array, int index, String name, String value)
	{
		if (null == array)
		{
			return;
		}
		NameValuePair[] nameValPairArr = (NameValuePair[]) array;
		nameValPairArr[index] = new NameValuePair(name, value);
	}

	/**
	 * Same header filtering and error mapping as s_sendHttpFileRequest, without the file parts.
	 */
	private static Object s_sendHttpRequest(String address, String method, Object requestHeaders,
											String postText, Object res)
	{
		Object lslRes = null;

		if (null == res)
			return new LslResult(LslError.INVALID_ARGUMENT, null);

		try
		{
			ArrayList<Pair<String, String>> headerList = new ArrayList<>();

			if (requestHeaders != null)
			{
				if (!(requestHeaders instanceof NameValuePair[]))
					return new LslResult(LslError.INVALID_ARGUMENT, null);

				for (NameValuePair nvp : (NameValuePair[]) requestHeaders)
				{
					if (!nvp.getName().isEmpty() && !nvp.getValue().isEmpty())
						headerList.add(new Pair<>(nvp.getName(), nvp.getValue()));
				}
			}

			lslRes = HttpRequester.sendRequest(address, method, headerList.toArray(new
					Pair[0]), postText, res);
		}
		catch (Exception ex)
		{
			lslRes = new LslResult(LslError.INTERNAL_ERROR, null);
		}

		return lslRes;
	}

	/**
	 * Uppercases the ANDROID_ID setting, or the fixed constant when useFixedDeviceId is set. A
	 * null or empty id gives DEVICE_ID_ERROR, and a non-Context argument gives INVALID_ARGUMENT.
	 */
	private static Object s_getDeviceGuid(Object context)
	{
		if (context instanceof Context)
		{
			try
			{
				Context c = (Context) context;
				String deviceId;
				if (useFixedDeviceId)
					deviceId = "00330-30181-54135-AA920";
				else
					deviceId = Settings.Secure.getString(c.getContentResolver(),
							Settings.Secure.ANDROID_ID);

				if (deviceId.isEmpty())
					return new LslResult(LslError.DEVICE_ID_ERROR, null);

				deviceId = deviceId.toUpperCase();

				return new LslResult(LslError.SUCCESS, deviceId);
			}
			catch (Exception e)
			{
				return new LslResult(LslError.DEVICE_ID_ERROR, null);
			}
		}
		else
		{
			return new LslResult(LslError.INVALID_ARGUMENT, null);
		}
	}

	private static Object createIntegerObject(int val)
	{
		return new Integer(val);
	}

	private static Object createProductUpdateInfo(String productCode, String latestVersion, String
			updateLink, String updateHint)
	{
		return new ProductUpdateInfo(productCode, latestVersion, updateLink, updateHint);
	}

	private static Object createNameValuePairArray(int size)
	{
		// Size 0 yields null rather than an empty array.
		return size == 0 ? null : new NameValuePair[size];
	}

	private static Object createLicenseStatusArray(int size)
	{
		return size == 0 ? null : new LicenseStatus[size];
	}

	/**
	 * Wraps an int status and a payload, unlike the LslError-based results built elsewhere in this
	 * class.
	 */
	private static Object createLslStatus(int logicStatus, Object objectToMove)
	{
		return new LslResult(logicStatus, objectToMove);
	}

	/**
	 * False by default; while it stays false, the ANDROID_ID setting is used.
	 */
	private static boolean useFixedDeviceId = false;
}
