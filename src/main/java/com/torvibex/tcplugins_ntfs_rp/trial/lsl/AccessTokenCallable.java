/*
 * Wraps the getter's machine-id lookup in a Callable so Single.fromCallable can supply the SignalR
 * access token; callFetchAccessToken rethrows checked exceptions unchecked.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import java.util.concurrent.Callable;

public final class AccessTokenCallable implements Callable
{
    public final CommunicatorLicenseRequestResultGetter getter;

    public AccessTokenCallable(CommunicatorLicenseRequestResultGetter getter)
    {
        this.getter = getter;
    }

    @Override
    public final Object call() 
    {
		return CommunicatorLicenseRequestResultGetter.callFetchAccessToken(getter);
    }
}
