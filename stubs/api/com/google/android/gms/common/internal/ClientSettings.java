/* Stand-in for Play services' ClientSettings (play-services-base): the settings a GmsClient is made with; it holds none. */
package com.google.android.gms.common.internal;

public final class ClientSettings {
}
