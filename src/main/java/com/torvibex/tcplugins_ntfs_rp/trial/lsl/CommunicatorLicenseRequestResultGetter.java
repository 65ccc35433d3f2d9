/*
 * Waits for a free-license activation result pushed over a SignalR hub and completes the result
 * future it shares with a polling task. start schedules a connect on a single-thread scheduler.
 * connect builds a WebSocket hub connection that uses the machine id as its access token,
 * registers "FireEvent" and close handlers, starts the connection and subscribes with the SKU
 * hash, and only then triggers activation. An "Updated" event whose data loads a ready license
 * completes the future. An LslException fails the future; other connection errors set the shared
 * error flag and retry after one second. stop disables reconnecting and tears the connection down.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.microsoft.signalr.GsonHubProtocol;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.Subscription;
import com.microsoft.signalr.TransportEnum;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import data.LicenseInfo;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.Disposable;

import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CommunicatorLicenseRequestResultGetter extends ActivationTask
{
	/**
	 * Wraps a string so that, as a hub argument, the adapter writes it as a bare JSON string
	 * value; reading always yields null.
	 */
	static class GSonStringHelper
	{
		static class GsonTypeAdapter extends TypeAdapter<GSonStringHelper>
		{
			@Override
			public void write(JsonWriter jsonWriter, GSonStringHelper content) throws IOException
			{
				jsonWriter.value(content.content);
			}

			@Override
			public GSonStringHelper read(JsonReader jsonReader) throws IOException
			{
				return null;
			}
		}

		final String content;

		GSonStringHelper(String s)
		{
			content = s;
		}
	}

	/**
	 * Gson used by the hub protocol, with the helper's adapter registered so GSonStringHelper
	 * arguments serialize as plain strings.
	 */
	private static final Gson gson = new GsonBuilder()
		.registerTypeAdapter(GSonStringHelper.class, new GSonStringHelper.GsonTypeAdapter())
		.create();

	// Disposables of connections that are still stopping.
	private static final Set<Disposable> pendingHandles = new HashSet<>();
	/**
	 * One thread shared by all instances runs every scheduled reconnect, so reconnects never run
	 * in parallel with each other.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Provided by the caller, which passes the same flag to the polling task; it is set true while
	 * the push channel fails and false once connected and activated.
	 */
	private final AtomicBoolean hasError;

	private HubConnection hubConnection = null;
	private Subscription subscription = null;
	private Disposable activeHandle = null;
	/**
	 * The reconnect currently scheduled, or null; scheduleReconnectAfter keeps at most one
	 * pending.
	 */
	private Future<?> reconnectFuture = null;
	/**
	 * Cleared by stop; a start that completes after that disconnects instead of activating.
	 */
	private boolean enabled = true;


	CommunicatorLicenseRequestResultGetter(Context aContext, LicenseClient aLslService, boolean masterLicense, String aSku, LicenseActivation aLicenseActivation, SettableFuture<List<LicenseInfo>> aResultFuture, AtomicBoolean aHasError)
	{
		super(aContext, aLslService, masterLicense, aSku, aLicenseActivation, aResultFuture);
		hasError = aHasError;
	}

	private void connect()
	{
		try
		{
			PluginLog.logDebug("Starting SignalR connection.");

			String serverUrl = activationManager.getServerUrl(context);
			final String skuHash = activationManager.hashStrings(Collections.singletonList(productId), "Acme.Platform", withCommunicator, context);

			// A fresh random UUID is used as appId on every connect, so each connection gets a
			// different appId.
			String url = String.format("%s/signalr?appId=%s&appType=%s&appVersion=%s",
				serverUrl,
				UUID.randomUUID(),
				"com.torvibex.tcplugins_ntfs_rp",
				"5.0.0.3");
			HubConnection connection = HubConnectionBuilder
				.create(url)
				.withAccessTokenProvider(Single.fromCallable(new AccessTokenCallable(this)))
				.withTransport(TransportEnum.WEBSOCKETS)
				.withHubProtocol(new GsonHubProtocol(gson))
				.build();

			// Kept so disconnect can detach this handler before stopping the connection.
			subscription = connection.on("FireEvent", new FireEventHandler(this), JsonObject.class);
			connection.onClosed(new ClosedHandler(this));

			GSonStringHelper gsonHelper = new GSonStringHelper(skuHash);

			// Completable.defer delays building the subscribe call until start has completed, and
			// activation runs in onComplete, so activation is requested only after the hub
			// subscription is in place.
			connection.start()
				.andThen(Completable.defer(new SubscribeSupplier(connection, gsonHelper)))
				.subscribe(new CompletableObserver()
				{
					@Override
					public void onSubscribe(Disposable handle)
					{
						// Kept so disconnect can dispose of a start or subscribe that is still
						// running.
						synchronized(CommunicatorLicenseRequestResultGetter.this)
						{
							activeHandle = handle;
						}
					}

					@Override
					public void onComplete()
					{
						PluginLog.logDebug("SignalR connection started successfully.");
						synchronized(CommunicatorLicenseRequestResultGetter.this)
						{
							activeHandle = null;
							// stop ran while the connection was starting, so the new connection is
							// torn down at once.
							if(!enabled)
								disconnect();
							else try
							{
								// getActivationKey contacts the service only on its first call per
								// LicenseActivation, so whichever task calls first performs the
								// activation.
								tokenSource.getActivationKey();
								hasError.set(false);
							}
							catch(LslException e)
							{
								// Passes the LslException to this observer's onError, which
								// disconnects and fails the shared future.
								onError(e);
							}
						}
					}

					@Override
					public void onError(Throwable t)
					{
						PluginLog.logIfEnabled("Error while connecting, subscribing or activating free license.", t);
						disconnect();
						// Licensing errors end the wait by failing the future; any other failure
						// marks the error flag and retries 1000 ms later.
						if(t instanceof LslException)
							resultFuture.setException(t);
						else
						{
							hasError.set(true);
							scheduleReconnectAfter(1000L);
						}
					}

				});

			hubConnection = connection;
		}
		catch(LslException e)
		{
			// Catches LslException from getServerUrl or hashStrings before any connection exists,
			// failing the future without a retry.
			resultFuture.setException(e);
		}
	}

	private void scheduleReconnectAfter(long delay)
	{
		synchronized(this)
		{
			// A pending reconnect is cancelled and replaced by one with the new delay; if cancel
			// returns false, the existing future is kept and nothing new is scheduled.
			if(reconnectFuture != null)
			{
				if(!reconnectFuture.cancel(false))
					return;
				else
					reconnectFuture = null;
			}
			reconnectFuture = scheduler.schedule(new ReconnectTask(this), delay, TimeUnit.MILLISECONDS);
		}
	}

	private void disconnect()
	{
		synchronized(this)
		{
			// A no-op handler stays registered until the connection has stopped.
			final AtomicReference<Subscription> fireEventSubscription = new AtomicReference<>();
			if(subscription != null)
			{
				// Detaching the real handler first means no event reaches handleEvent after this
				// point.
				subscription.unsubscribe();
				if(hubConnection != null)
					fireEventSubscription.set(hubConnection.on("FireEvent", CommunicatorLicenseRequestResultGetter::ignoreEvent, JsonObject.class));
			}

			if(activeHandle != null)
			{
				// Cancels a start or subscribe that is still in flight.
				activeHandle.dispose();
			}

			if(hubConnection != null)
			{
				final AtomicReference<Disposable> stopHandle = new AtomicReference<>();
				// onErrorComplete turns a failed stop into completion, so the cleanup in
				// onComplete runs either way and onError below is never reached.
				hubConnection.stop().onErrorComplete().subscribe(new CompletableObserver()
				{
					@Override
					public void onSubscribe(Disposable handle)
					{
						stopHandle.set(handle);
						synchronized(CommunicatorLicenseRequestResultGetter.this)
						{
							pendingHandles.add(handle);
						}
					}

					@Override
					public void onComplete()
					{
						synchronized(CommunicatorLicenseRequestResultGetter.this)
						{
							if(fireEventSubscription.get() != null)
								fireEventSubscription.get().unsubscribe();

							Disposable stoppedHandle = stopHandle.get();
							if(stoppedHandle != null)
								pendingHandles.remove(stoppedHandle);
						}
					}

					@Override
					public void onError(Throwable t)
					{
					}
				});
			}
			// Clearing the fields lets the hubConnection == null check in reconnectIfEnabled pass
			// for the next connect.
			hubConnection = null;
			subscription = null;
			activeHandle = null;
		}
	}

	private String fetchAccessToken() throws Exception
	{
		// The machine id is the token returned to the hub connection's access token provider.
		return activationManager.getMachineId(context);
	}

	private void handleEvent(JsonObject jsonResponse)
	{
		com.google.gson.JsonElement nameProp = jsonResponse.get("name");
		com.google.gson.JsonElement typeProp = jsonResponse.get("type");
		com.google.gson.JsonElement dataProp = jsonResponse.get("data");
		// Only an event with primitive name, type and data, named "CommunicatorEvent<Entity>" with
		// type "Updated" (case-insensitive), is processed; anything else is logged and the
		// connection stays open.
		if(nameProp != null && typeProp != null && dataProp != null && nameProp.isJsonPrimitive() && typeProp.isJsonPrimitive() && dataProp.isJsonPrimitive()
			&& "CommunicatorEvent<Entity>".equalsIgnoreCase(nameProp.getAsString())
			&& "Updated".equalsIgnoreCase(typeProp.getAsString()))
		{
			List<LicenseInfo> licenses = new ArrayList<>(1);
			try
			{
				// On false the connection stays open so a later event can deliver the license.
				if(activationManager.loadLicenses(null, dataProp.getAsString(), withCommunicator, licenses, context))
				{
					PluginLog.logDebug("SignalR event processed successfully.");
					// A SettableFuture keeps only the first result, so a later set from the
					// polling task has no effect.
					resultFuture.set(licenses);
					disconnect();
				}
				else
					PluginLog.logDebug("SignalR event processed, but license is not ready.");
			}
			catch(LslException e)
			{
				PluginLog.logIfEnabled("SignalR event processed, but got exception.", e);
				resultFuture.setException(e);
				disconnect();
			}
		}
		else
			PluginLog.logDebug("SignalR event ignored.");
	}

	private void handleClose(Exception error)
	{
		// A null error is a normal close and causes no reconnect; an error marks the flag and
		// retries after 1000 ms.
		if(error == null)
			PluginLog.logDebug("Closing SignalR connection.");
		else
			PluginLog.logIfEnabled("Closing SignalR connection with error.", error);
		disconnect();
		if(error != null)
		{
			hasError.set(true);
			scheduleReconnectAfter(1000L);
		}
	}

	private static CompletableSource invokeSubscribe(HubConnection connection, GSonStringHelper helper) throws Throwable
	{
		// Sends the SKU hash to the hub method as a plain JSON string through the helper.
		return connection.invoke("SetSubscriptionV1Async", helper);
	}

	@Override
	void start()
	{
		synchronized(this)
		{
			// Resets the error flag and schedules a connect with a 0 ms delay, so it runs on the
			// scheduler thread rather than the caller's.
			enabled = true;
			hasError.set(false);
			scheduleReconnectAfter(0L);
		}
	}

	@Override
	void stop()
	{
		synchronized(this)
		{
			// enabled is cleared first so that a pending ReconnectTask, or a start that completes
			// later, does not reconnect.
			enabled = false;
			disconnect();
		}
	}

	/**
	 * These static entry points let the separate handler classes reach this class's private
	 * methods.
	 */
	public static void callHandleEvent(CommunicatorLicenseRequestResultGetter communicatorLicenseRequestResultGetter, JsonObject event)
	{
		communicatorLicenseRequestResultGetter.handleEvent(event);
	}

	public static void callHandleClose(CommunicatorLicenseRequestResultGetter communicatorLicenseRequestResultGetter, Exception ex)
	{
		communicatorLicenseRequestResultGetter.handleClose(ex);
	}

	public static void callReconnectIfEnabled(CommunicatorLicenseRequestResultGetter communicatorLicenseRequestResultGetter)
	{
		communicatorLicenseRequestResultGetter.reconnectIfEnabled();
	}

	/**
	 * Rethrows any checked exception from fetchAccessToken unchecked through sneakyThrow, since
	 * Callable.call here declares none.
	 */
	public static String callFetchAccessToken(CommunicatorLicenseRequestResultGetter communicatorLicenseRequestResultGetter)
	{
		try
		{
			return communicatorLicenseRequestResultGetter.fetchAccessToken();
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows any checked exception from invokeSubscribe unchecked through sneakyThrow, since
	 * Supplier.get here declares none.
	 */
	public static CompletableSource callSubscribe(HubConnection hubConnection, GSonStringHelper gSonStringHelper)
	{
		try
		{
			return invokeSubscribe(hubConnection, gSonStringHelper);
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	private void reconnectIfEnabled()
	{
		synchronized(this)
		{
			// Connects only when still enabled and not already connected, then clears the
			// reconnect reference whether or not it connected.
			if(enabled && hubConnection == null)
			{
				connect();
			}
			reconnectFuture = null;
		}
	}

	/**
	 * No-op handler that disconnect registers while the connection stops.
	 */
	private static void ignoreEvent(JsonObject ignored)
	{
		// Do nothing
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
		// RuntimeException return type lets callers write throw.
		throw (T)thrown;
	}
}
