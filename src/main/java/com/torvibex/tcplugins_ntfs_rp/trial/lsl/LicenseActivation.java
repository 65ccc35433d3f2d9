/*
 * Performs the free-license activation for one SKU at most once per instance and caches the
 * returned key. The communicator and polling tasks of one stage share an instance, so the lock
 * lets only the first caller contact the licensing service.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import java.util.Collections;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslException;

class LicenseActivation
{
	private final Context context;
	private final LicenseClient lslService;
	private final boolean master;
	private final String sku;

	private String activationKey = null;

	LicenseActivation(Context aContext, LicenseClient aLslService, boolean aMaster, String aSku)
	{
		context = aContext;
		lslService = aLslService;
		master = aMaster;
		sku = aSku;
	}

	String getActivationKey() throws LslException
	{
		synchronized(this)
		{
			// If getLicenseReport throws, the key stays null and the next call tries again.
			if(activationKey == null)
			{
				// Activate free.
				PluginLog.logDebug("Free license activation called.");
				activationKey = lslService.getLicenseReport(Collections.singletonList(sku), master, context);
			}
			return activationKey;
		}
	}
}
