/*
 * Implements the attempt step by activating the free license for a SKU in two stages, first as a
 * master license and then as a regular one. In each stage a SignalR push task and a polling task
 * run side by side, both given one result future, one LicenseActivation and one error flag. The
 * thread blocks on the future and then stops both tasks in any case. A non-empty result is stored,
 * first license only, into index 0 of the caller's array. An LslException from either task ends
 * the attempt, while an interruption or an empty result moves on to the next stage.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import com.google.common.util.concurrent.SettableFuture;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import data.LicenseInfo;
import data.LicenseStatus;

import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslException;

import signin.BaseUserData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

class MasterLicenseActivator<UserData extends BaseUserData> extends RetryingActivation<UserData>
{
	private final String sku;
	private final LicenseInfo[] licenses;

	MasterLicenseActivator(String displayName, String aSku, LicenseInfo[] aLicenses)
	{
		super(displayName);
		sku = aSku;
		licenses = aLicenses;
	}

	/**
	 * Formats the statuses of licenses[0] for the log as a bracketed list of sku/expirationDate
	 * objects; returns "empty" when there are no statuses and "error" if anything throws, such as
	 * a null license.
	 */
	private String buildSkuSummary()
	{
		try
		{
			StringBuilder summary = new StringBuilder();
			for(LicenseStatus skuStatus : licenses[0].statuses)
			{
				if(summary.length() > 0)
					summary.append(", ");
				summary.append(String.format("{\"sku\" : \"%s\", \"expirationDate\": \"%s\"}", skuStatus.sku, skuStatus.expiryDate));
			}
			if(summary.length() <= 0)
				return "empty";
			summary.insert(0, '[');
			summary.append(']');
			return summary.toString();
		}
		catch(Exception e)
		{
			return "error";
		}
	}

	@Override
	void attempt(Context context, LicenseClient lslService, UserData userData) throws LslException
	{
		PluginLog.logDebug(String.format("Activate free license started for sku %s.", sku));

		// Stage 2 runs even if stage 1 succeeded, so a regular-license result overwrites index 0
		// when it arrives.
		for(final boolean masterLicense : Arrays.asList(true, false))
		{
			PluginLog.logDebug(String.format("Stage %s/2: %s.", masterLicense ? 1 : 2, masterLicense ? "master license" : "license"));

			SettableFuture<List<LicenseInfo>> resultFuture = SettableFuture.create();
			AtomicBoolean hasError = new AtomicBoolean(false);
			ActivationTask communicatorTask;
			ActivationTask pollingTask;

			LicenseActivation licenseActivation = new LicenseActivation(context, lslService, masterLicense, sku);

			communicatorTask = new CommunicatorLicenseRequestResultGetter(context, lslService, masterLicense, sku, licenseActivation, resultFuture, hasError);
			pollingTask = new PollingActivationTask(context, lslService, masterLicense, sku, licenseActivation, resultFuture, hasError);

			communicatorTask.start();
			pollingTask.start();

			List<LicenseInfo> licenseInfoList = null;
			try
			{
				// Waits with no timeout until a task sets a result or an exception.
				licenseInfoList = resultFuture.get();
			}
			catch(InterruptedException ex)
			{
				// An interruption ends the wait; the stage then logs that no result is ready and
				// the loop continues.
				PluginLog.logDebug("Interrupted.");
			}
			catch(ExecutionException ex)
			{
				PluginLog.logIfEnabled("Error while waiting.", ex);
				// Only licensing errors leave the attempt; other failures fall through as a
				// missing result.
				if(ex.getCause() instanceof LslException)
					throw (LslException)ex.getCause();
			}
			finally
			{
				// Stopping in finally tears down the connection and polling even when an exception
				// is being rethrown.
				communicatorTask.stop();
				pollingTask.stop();
			}

			if(licenseInfoList == null || licenseInfoList.isEmpty())
				PluginLog.logDebug("Final result not ready.");
			else
			{
				licenses[0] = licenseInfoList.get(0);
				PluginLog.logDebug(String.format("Final result: %s.", buildSkuSummary()));
			}
		}
	}
}
