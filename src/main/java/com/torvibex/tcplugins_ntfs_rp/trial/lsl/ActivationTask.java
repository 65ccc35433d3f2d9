/*
 * Base for one asynchronous license activation: it holds the context, LSL client, product id,
 * token source and a SettableFuture that a subclass completes with the loaded licenses or with an
 * exception. Subclasses define start and stop, and PollingActivationTask uses them to launch and
 * halt a background polling thread.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import java.util.List;

import data.LicenseInfo;
import shdd.android.components.licensing.LicenseClient;

@SuppressWarnings("UnstableApiUsage")
abstract class ActivationTask {

    protected final Context context;
    protected final LicenseClient activationManager;
    /**
     * Passed on to LicenseClient.loadLicenses by the polling subclass.
     */
    protected final boolean withCommunicator;
    protected final String productId;
    protected final LicenseActivation tokenSource;
    protected final com.google.common.util.concurrent.SettableFuture<List<LicenseInfo>> resultFuture;

    ActivationTask(Context context, LicenseClient activationManager, boolean withCommunicator,
                   String productId, LicenseActivation tokenSource,
                   com.google.common.util.concurrent.SettableFuture<List<LicenseInfo>> resultFuture) {
        this.context = context;
        this.activationManager = activationManager;
        this.withCommunicator = withCommunicator;
        this.productId = productId;
        this.tokenSource = tokenSource;
        this.resultFuture = resultFuture;
    }

    abstract void start();

    abstract void stop();
}
