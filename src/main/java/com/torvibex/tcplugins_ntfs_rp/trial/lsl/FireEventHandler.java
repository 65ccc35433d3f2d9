/*
 * Forwards each "FireEvent" hub message to the getter's handleEvent; the JsonObject cast matches
 * the JsonObject.class given when the handler is registered.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import com.google.gson.JsonObject;
import com.microsoft.signalr.Action1;

public final class FireEventHandler implements Action1
{
    public final CommunicatorLicenseRequestResultGetter getter;

    public FireEventHandler(CommunicatorLicenseRequestResultGetter getter)
    {
        this.getter = getter;
    }

    @Override
    public final void invoke(Object obj)
	{
		CommunicatorLicenseRequestResultGetter.callHandleEvent(getter, (JsonObject) obj);
    }
}
