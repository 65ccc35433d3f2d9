/*
 * Polls the LSL client on a background thread until a result arrives, the task is stopped, or
 * about 60 seconds pass, and completes the shared future in each case. Every tick sleeps for the
 * no-communicator timeout. It queries only when the shared communicatorDown flag is set or the
 * accumulated delay has reached the communicator timeout; otherwise it skips the tick. stop sets a
 * flag that is checked under the instance monitor after each sleep, so stopping takes effect at
 * the next tick.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.RawIds;
import data.LicenseInfo;
import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslException;

public class PollingActivationTask extends ActivationTask {

    /**
     * Shared with the task's creator; while it is true, every tick polls.
     */
    private final AtomicBoolean communicatorDown;
    /**
     * Makes sure only the first call to start starts a thread.
     */
    private boolean started = true;
    private boolean stopped = false;

    @SuppressWarnings("UnstableApiUsage")
    PollingActivationTask(Context context, LicenseClient activationManager, boolean withCommunicator,
                                 String productId, LicenseActivation tokenSource,
                                 com.google.common.util.concurrent.SettableFuture<List<LicenseInfo>> resultFuture,
                                 AtomicBoolean communicatorDown) {
        super(context, activationManager, withCommunicator, productId, tokenSource, resultFuture);
        this.communicatorDown = communicatorDown;
    }

    @SuppressWarnings("UnstableApiUsage")
    private void pollForResult() {
        // Both timeouts are integer resources used as milliseconds by Thread.sleep.
        long communicatorTimeout = this.context.getResources().getInteger(RawIds.TIMEOUT_WITH_COMMUNICATOR);
        long polingTimeout = this.context.getResources().getInteger(RawIds.TIMEOUT_WITHOUT_COMMUNICATOR);
        PluginLog.logDebug(String.format("Start polling thread. Timeouts: with communicator %s, without communicator %s.",
                communicatorTimeout, polingTimeout));
        long MAX_TIMEOUT = 60000;
        long delay = 0;
        long pollCounter = 0;
        // With a 5000 ms poll timeout there are ticks at 5000 through 60000, twelve in all. A
        // timeout above 60000 skips the loop and fails with TimeoutException straight away.
        for (long timePassed = polingTimeout; timePassed <= MAX_TIMEOUT; timePassed += polingTimeout) {
            try {
                // An interrupt does not end the tick early; polling carries on.
                Thread.sleep(polingTimeout);
            } catch (InterruptedException ignored) {
            }
            pollCounter++;
            delay += polingTimeout;
            StringBuilder debugLog = new StringBuilder(String.format("Polling #%s, time passed: %s. ", pollCounter, timePassed));
            synchronized (this) {
                if (stopped) {
                    PluginLog.logDebug(debugLog.append("Result received via SignalR, stopping.")
                            .toString());
                    return;
                }
            }
            if (communicatorDown.get()) {
                debugLog.append("Communicator off, polling. ");
            } else if (delay >= communicatorTimeout) {
                debugLog.append("Long delay passed, polling. ");
                delay = 0;
            } else {
                PluginLog.logDebug(debugLog.append("No reason for polling.")
                        .toString());
                continue;
            }
            String requestToken;
            try {
                // A fresh activation key is fetched for each actual poll; a failure here completes
                // the future exceptionally and ends the thread.
                requestToken = tokenSource.getActivationKey();
            } catch (LslException e) {
                PluginLog.logDebug(debugLog.append("Had to activate free license first, but go exception.")
                        .toString());
                resultFuture.setException(e);
                return;
            }
            try {
                ArrayList<LicenseInfo> polledLicensesList = new ArrayList<>(1);
                // A false return means the result is not ready yet, so the loop continues to the
                // next tick.
                if (activationManager.loadLicenses(
                        requestToken, null,
                        withCommunicator, polledLicensesList, context)) {
                    debugLog.append("Result retrieved successfully.");
                    PluginLog.logDebug(debugLog.toString());
                    resultFuture.set(polledLicensesList);
                    return;
                } else {
                    debugLog.append("Result not ready.");
                    PluginLog.logDebug(debugLog.toString());
                }
            } catch (LslException e) {
                PluginLog.logIfEnabled(debugLog.append("Got exception.")
                        .toString(), e);
                this.resultFuture.setException(e);
                return;
            }
        }
        PluginLog.logDebug("Timeout exceeded, mo results. Polling stopped.");
        // Every tick ran out without a result or a stop.
        resultFuture.setException(new TimeoutException());
    }

    @Override
    void start() {
        // Only the first call launches a thread; the flag is cleared so later calls do nothing.
        if(started) {
            started = false;
            new Thread(this::pollForResult).start();
        }
    }

    @Override
    void stop() {
        synchronized (this) {
            // Writing under the same monitor that pollForResult reads under makes the flag visible
            // to the polling thread.
            stopped = true;
        }
    }
}
