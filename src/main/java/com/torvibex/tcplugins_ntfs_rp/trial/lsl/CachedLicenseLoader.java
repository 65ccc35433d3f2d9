/*
 * Implements the attempt step by reading one SKU's license from the licensing client's cache only.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import data.LicenseInfo;

import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslException;

import signin.BaseUserData;

class CachedLicenseLoader<UserData extends BaseUserData> extends RetryingActivation<UserData>
{
	private final String sku;
	/**
	 * Used as an out-parameter: the caller supplies the array, and this loader writes its result
	 * only to index 0.
	 */
	private final LicenseInfo[] licenses;

	CachedLicenseLoader(String displayName, String aSku, LicenseInfo[] aLicenses)
	{
		super(displayName);
		sku = aSku;
		licenses = aLicenses;
	}

	@Override
	void attempt(Context context, LicenseClient lslService, UserData userData) throws LslException
	{
		licenses[0] = lslService.getLicense(sku, LicenseClient.CacheMode.LSL_CACHE_ONLY, context);
	}
}
