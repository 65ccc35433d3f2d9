/*
 * Forwards SignalR's connection-closed callback, with its exception, to the getter's handleClose,
 * which treats a null exception as a normal close.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import com.microsoft.signalr.OnClosedCallback;

public final class ClosedHandler implements OnClosedCallback
{
    public final CommunicatorLicenseRequestResultGetter getter;

    public ClosedHandler(CommunicatorLicenseRequestResultGetter getter)
    {
        this.getter = getter;
    }

    @Override
    public final void invoke(Exception exc) 
    {
		CommunicatorLicenseRequestResultGetter.callHandleClose(getter, exc);
    }
}
