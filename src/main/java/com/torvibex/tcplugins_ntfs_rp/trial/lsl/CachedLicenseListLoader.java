/*
 * Implements the attempt step by replacing the caller's list with the licenses for the given SKUs,
 * read only from the licensing client's cache. The list is cleared first, so if getLicenses
 * throws, the caller ends up with an empty list rather than earlier entries.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import java.util.Collection;
import java.util.List;

import data.LicenseInfo;

import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslException;

import signin.BaseUserData;

class CachedLicenseListLoader <UserData extends BaseUserData> extends RetryingActivation<UserData>
{
	private final Collection<String> skus;
	private final List<LicenseInfo> licenses;

	CachedLicenseListLoader(String displayName, Collection<String> aSkus, List<LicenseInfo> aLicenses)
	{
		super(displayName);
		skus = aSkus;
		licenses = aLicenses;
	}

	@Override
	void attempt(Context context, LicenseClient lslService, UserData userData) throws LslException
	{
		licenses.clear();
		licenses.addAll(lslService.getLicenses(skus, LicenseClient.CacheMode.LSL_CACHE_ONLY, context));
	}
}
