/*
 * Supplier passed to Completable.defer so the "SetSubscriptionV1Async" hub call is created only
 * after connection.start() completes; callSubscribe rethrows checked exceptions unchecked.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import com.microsoft.signalr.HubConnection;

import io.reactivex.rxjava3.functions.Supplier;

public final class SubscribeSupplier implements Supplier
{
    public final HubConnection connection;
    public final CommunicatorLicenseRequestResultGetter.GSonStringHelper helper;

    public SubscribeSupplier(HubConnection connection, CommunicatorLicenseRequestResultGetter.GSonStringHelper helper)
    {
        this.connection = connection;
        this.helper = helper;
    }

    @Override
    public final Object get()
	{
		return CommunicatorLicenseRequestResultGetter.callSubscribe(connection, helper);
    }
}
