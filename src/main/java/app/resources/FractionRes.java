/*
 * Re-exports the generated fraction resource ids for the fade alpha defaults as static fields.
 */
package app.resources;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * Fraction resources.
 */
public final class FractionRes {

    public static int defaultMaxAlpha = R.fraction.defaultMaxAlpha;

    public static int defaultMinAlpha = R.fraction.defaultMinAlpha;
}
