/*
 * Runs every trial type's updater tasks for one work item and counts, per type, how many tasks
 * have not reported back yet. onHandleWork creates or reuses a PendingRequest for each TrialType,
 * which registers this service as a listener on that type's updater. It then counts and executes
 * each task and finally calls stopIfIdle. Each onUpdated or onError callback lowers the count for
 * its type. stopIfIdle detaches the listener and drops every entry whose count has reached zero;
 * once none remain, startIntent is cleared so the next work item can run.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.controller.online.alarm;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import trial2.TrialItem;
import trial2.TrialRegistry;
import trial2.TrialType;
import trial2.TrialTyped;


import updater.TrialUpdater;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UpdateServerService extends JobIntentService implements TrialUpdater.Listener<TrialTyped>
{
	/**
	 * Pairs one updater, with this service attached as its listener, with the number of its tasks
	 * still awaiting a callback.
	 */
	private static class PendingRequest
	{
		final TrialUpdater<? extends signin.UserData, ? extends Serializable, ? extends TrialItem<? extends Serializable>> request;

		int pendingCount;

		PendingRequest(TrialType trialType, TrialUpdater.Listener<TrialTyped> listener )
		{
			request = TrialRegistry.getRegistry(trialType).getUpdater();
			request.addListener(listener);

			pendingCount = 0;
		}
	}

	/**
	 * Non-null while a run is in progress; a work item that arrives meanwhile is dropped by
	 * onHandleWork.
	 */
	private Intent startIntent = null;
	private final Map<TrialType, PendingRequest> pendingRequests = new HashMap<>();

	private void releaseRequest(TrialType trialType)
	{
		PendingRequest pendingRequest = pendingRequests.get(trialType);
		// The > 0 guard keeps the count from going negative when a callback arrives for a type
		// whose tasks are already all accounted for.
		if(pendingRequest != null && pendingRequest.pendingCount > 0)
			pendingRequest.pendingCount--;
		stopIfIdle();
	}

	private void stopIfIdle()
	{
		// Loops over a copy of the keys because entries are removed inside the loop, which would
		// break a direct HashMap key iteration.
		for(TrialType trialType : new HashSet<>(pendingRequests.keySet()))
		{
			PendingRequest pendingRequest = pendingRequests.get(trialType);
			if(pendingRequest != null && pendingRequest.pendingCount <= 0)
			{
				pendingRequest.request.removeListener(this);
				pendingRequests.remove(trialType);
			}
		}

		if(pendingRequests.isEmpty() && startIntent != null)
			startIntent = null;
	}

	private PendingRequest getOrCreateRequest(TrialType trialType)
	{
		PendingRequest pendingRequest = pendingRequests.get(trialType);
		if(pendingRequest == null)
		{
			pendingRequest = new PendingRequest(trialType, this);
			pendingRequests.put(trialType, pendingRequest);
		}
		return pendingRequest;
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		if(intent == null || startIntent != null)
			return;

		startIntent = intent;
		// Example: if one type yields 2 tasks and another yields none, the second entry keeps
		// count 0 and is removed by the stopIfIdle call below.
		for(TrialType trialType : TrialType.values())
		{
			PendingRequest pendingRequest = getOrCreateRequest(trialType);
			for(TrialUpdater.Task task : pendingRequest.request.getTasks(this))
			{
				// The count goes up before execute, so a callback raised during execute finds its
				// task already counted.
				pendingRequest.pendingCount++;
				task.execute(this);
			}
		}
		stopIfIdle();
	}

	@Override
	public void onUpdated(TrialTyped item)
	{
		releaseRequest(item.getType());
	}

	@Override
	public void onError(TrialType trialType, Exception e)
	{
		releaseRequest(trialType);
	}
}
