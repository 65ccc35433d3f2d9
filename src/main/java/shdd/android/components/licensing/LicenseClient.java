/*
 * Exposes licensing operations as typed Java methods over NativeFunctions; each call passes a
 * fixed operation code and the Android Context. Every method checks the type of the returned
 * object and turns a failed LslResult or an Integer error code into LslException. It wraps any
 * other exception as INTERNAL_ERROR but rethrows LslException unchanged. Results arrive as
 * LslResult, String or Object[], and LicenseInfo.fromArray converts the arrays. The constructor
 * runs operation 1 with the JSON configuration and folder paths, and the object keeps no Java
 * state.
 */
package shdd.android.components.licensing;

import android.content.Context;
import android.text.TextUtils;

import model.ActivationMode;
import data.LicenseInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class LicenseClient
{
	/**
	 * Sent to native code as ordinal plus one (1, 2, 3), so the constants must keep this order.
	 */
	public enum CacheMode
	{
		LSL_DEFAULT_CACHE_MODE,
		LSL_NO_CACHE,
		LSL_CACHE_ONLY
	}

	/**
	 * The ActivationMode is sent as its ordinal, so its declaration order matters as well. Any
	 * failure throws, and no instance is created.
	 */
	public LicenseClient(String jsonConfig, String customFolderPath, String pathToExternalStorage, ActivationMode mode,
			Context context) throws LslException
	{
		LslResult status = null;

		try
		{
			Object obj = NativeFunctions.native3(1, jsonConfig,
					customFolderPath, pathToExternalStorage, null, null, null, -1L, mode.ordinal(), 0, context);

			if (obj == null)
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			if (!(obj instanceof LslResult))
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			status = (LslResult) obj;

			if (status.isFailed())
			{
				throw new LslException(status);
			}
		}
		catch (LslException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new LslException(LslError.INTERNAL_ERROR, ex);
		}
	}

	/**
	 * Static, so it works without any instance.
	 */
	static public void setExtraLogsEnabled(boolean enabled)
	{
		NativeFunctions.enableExtraLogs(enabled);
	}

	public String getLicenseReport(Collection<String> licenses, boolean codeVisible, Context context) throws LslException
	{
		try
		{
			// An empty collection is rejected before the native call; a null one throws
			// NullPointerException, which is rewrapped as INTERNAL_ERROR.
			if (licenses.isEmpty())
			{
				throw new LslException(LslError.INVALID_ARGUMENT);
			}

			Object obj = NativeFunctions.native6(30, licenses.toArray(), codeVisible ? 1 : 0, context);

			if (obj instanceof String)
			{
				return ((String) obj);
			}

			// An Integer answer is a native error code and becomes the exception.
			if (obj instanceof Integer)
			{
				throw new LslException(((Integer) obj).intValue());
			}

			throw new LslException(LslError.INTERNAL_ERROR);
		}
		catch (LslException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new LslException(LslError.INTERNAL_ERROR, ex);
		}
	}

	/**
	 * An empty or null answer falls through to INTERNAL_ERROR. There is no try block, so
	 * unexpected exceptions propagate as they are.
	 */
	public String getMachineId(Context context) throws LslException
	{
		Object o = NativeFunctions.native1(33, context);
		if (o instanceof String)
		{
			String res = (String) o;
			if (!TextUtils.isEmpty(res)) return res;
		}

		if (o instanceof Integer)
			throw new LslException(((Integer) o).intValue());
		else throw new LslException(LslError.INTERNAL_ERROR);
	}

	public String getHardwareId(Context context) throws LslException
	{
		// Same contract as getMachineId, using operation 34.
		Object o = NativeFunctions.native1(34, context);
		if (o instanceof String)
		{
			String res = (String) o;
			if (!TextUtils.isEmpty(res)) return res;
		}

		if (o instanceof Integer)
			throw new LslException(((Integer) o).intValue());
		else throw new LslException(LslError.INTERNAL_ERROR);
	}

	/**
	 * Address of the licence server, which the library keeps. Answers like getMachineId.
	 */
	public String getServerUrl(Context context) throws LslException
	{
		Object o = NativeFunctions.native1(35, context);
		if (o instanceof String)
		{
			String res = (String) o;
			if (!TextUtils.isEmpty(res)) return res;
		}

		if (o instanceof Integer)
			throw new LslException(((Integer) o).intValue());
		else throw new LslException(LslError.INTERNAL_ERROR);
	}

	public boolean loadLicenses(String productCode, String version, boolean isStandalone, List<LicenseInfo> licInfoList,
			Context context) throws LslException
	{
		try
		{
			// Cleared first, so on any exception the caller's list is left empty; addAll only runs
			// after fromArray has completed.
			licInfoList.clear();

			// Rejected only when both are absent: an empty productCode with a non-null version
			// passes.
			if (TextUtils.isEmpty(productCode) && version == null)
			{
				throw new LslException(LslError.INVALID_ARGUMENT);
			}

			// isStandalone is encoded as an empty string for true and null for false.
			Object obj = NativeFunctions.native2(31, productCode, version, isStandalone ? "" : null, null,
					null, context);

			if (!(obj instanceof LslResult))
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			LslResult status = (LslResult) obj;

			if (status.isFailed())
			{
				throw new LslException(status);
			}

			if (!(status.getResult() instanceof Object[]))
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			Object[] objarr = (Object[]) status.getResult();

			Collections.addAll(licInfoList, LicenseInfo.fromArray(objarr));

			// The list is filled even in this case; false means the status did not fail but
			// carries NOT_LOADED.
			return (status.getError() != LslError.NOT_LOADED);
		}
		catch (LslException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new LslException(LslError.INTERNAL_ERROR, ex);
		}
	}

	public LicenseInfo getLicense(String licenseId, CacheMode mode, Context context) throws LslException
	{
		try
		{
			// Operation 25 takes an array of ids; here it holds one id, and exactly one
			// LicenseInfo must come back.
			Object obj = NativeFunctions.native6(25, new Object[] {licenseId}, mode.ordinal() + 1, context);

			if (obj == null)
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			if (!(obj instanceof LslResult))
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			LslResult status = (LslResult) obj;

			if (status.isFailed())
			{
				throw new LslException(status);
			}

			if (!(status.getResult() instanceof Object[]))
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			LicenseInfo[] licInfoArr = LicenseInfo.fromArray((Object[]) status.getResult());

			if (1 != licInfoArr.length)
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			LicenseInfo licInfo = licInfoArr[0];

			return licInfo;
		}
		catch (LslException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new LslException(LslError.INTERNAL_ERROR, ex);
		}
	}

	public List<LicenseInfo> getLicenses(Collection<String> licenseIdList, CacheMode mode, Context context) throws LslException
	{
		try
		{
			if (licenseIdList.isEmpty())
			{
				throw new LslException(LslError.INVALID_ARGUMENT);
			}

			Object obj = NativeFunctions.native6(25, licenseIdList.toArray(), mode.ordinal() + 1, context);

			if (obj == null)
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			if (!(obj instanceof LslResult))
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			LslResult status = (LslResult) obj;

			if (status.isFailed())
			{
				throw new LslException(status);
			}

			if (!(status.getResult() instanceof Object[]))
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			LicenseInfo[] licInfoArr = LicenseInfo.fromArray((Object[]) status.getResult());

			// The count is compared with the collection size, duplicates included, and a mismatch
			// is INTERNAL_ERROR. Arrays.asList returns a fixed-size list backed by the array.
			if (licInfoArr.length != licenseIdList.size())
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			return Arrays.asList(licInfoArr);
		}
		catch (LslException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new LslException(LslError.INTERNAL_ERROR, ex);
		}
	}

	public String hashStrings(Collection<String> inputStrings, String salt, boolean isHex, Context context) throws LslException
	{
		try
		{
			if (inputStrings.isEmpty())
			{
				throw new LslException(LslError.INVALID_ARGUMENT);
			}

			// isHex is sent as an empty string for true and null for false; salt is passed through
			// as given.
			Object val = NativeFunctions.native4(32, salt, isHex ? "" : null, null, null, inputStrings.toArray(), context);

			if (val instanceof String)
			{
				return (String) val;
			}

			if (val instanceof Integer)
			{
				throw new LslException(((Integer) val).intValue());
			}

			throw new LslException(LslError.INTERNAL_ERROR);
		}
		catch (LslException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new LslException(LslError.INTERNAL_ERROR, ex);
		}
	}

	public void revokeLicense(String productCode, String version, Context context) throws LslException
	{
		try
		{
			// Operation 6; success returns nothing, and a null, mistyped or failed status throws.
			Object status = NativeFunctions.native2(6, productCode, version, null, null, null, context);

			if (status == null)
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			if (!(status instanceof LslResult))
			{
				throw new LslException(LslError.INTERNAL_ERROR);
			}

			LslResult result = (LslResult) status;

			if (result.isFailed())
			{
				throw new LslException(result);
			}
		}
		catch (LslException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new LslException(LslError.INTERNAL_ERROR, ex);
		}
	}
}
