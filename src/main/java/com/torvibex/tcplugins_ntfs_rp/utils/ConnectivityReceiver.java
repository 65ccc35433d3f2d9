/*
 * Keeps one application-level connectivity receiver, registered when the first listener is added
 * and unregistered when an add or remove finds no listeners left. Each connectivity change that
 * leaves the network connected calls every current listener.
 */
package com.torvibex.tcplugins_ntfs_rp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ConnectivityReceiver extends BroadcastReceiver {

	public interface ConnectivityListener {
		void onConnectivityChanged();
	}

	/**
	 * Weak keys let listeners that are no longer referenced elsewhere drop out without a remove
	 * call.
	 */
	private static final Set<ConnectivityListener> listeners = Collections.newSetFromMap(new WeakHashMap<ConnectivityListener, Boolean>());

	private static BroadcastReceiver receiver = null;

	public static void addListener(@NonNull Context context, @NonNull ConnectivityListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
			updateRegistration(context);
		}
	}

	private static void updateRegistration(Context context) {
		// Uses the application context, so registration outlives the caller and the same context
		// can unregister it.
		context = context.getApplicationContext();
		// Callers hold the listeners lock, which keeps the receiver field consistent.
		if (!listeners.isEmpty() && receiver == null) {
			receiver = new ConnectivityReceiver();
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (listeners.isEmpty() && receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public static void removeListener(Context context, ConnectivityListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			updateRegistration(context);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && AppUtils.isNetworkConnected(context)) {
			synchronized (listeners) {
				// Iterates over a copy, so a listener that removes itself during the callback
				// doesn't change the set being looped over.
				ArrayList<ConnectivityListener> onNetworkListeners = new ArrayList<>(listeners);
				for (ConnectivityListener listener : onNetworkListeners) {
					listener.onConnectivityChanged();
				}
			}
		}
	}
}
