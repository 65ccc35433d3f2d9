/*
 * Runnable that the scheduler runs after the chosen delay; it calls the getter's
 * reconnectIfEnabled, which connects only if the getter is enabled and not connected.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

public final class ReconnectTask implements Runnable
{
    public final CommunicatorLicenseRequestResultGetter getter;

    public ReconnectTask(CommunicatorLicenseRequestResultGetter getter)
    {
        this.getter = getter;
    }

    @Override
    public final void run() 
    {
		CommunicatorLicenseRequestResultGetter.callReconnectIfEnabled(getter);
    }
}
