/*
 * Re-exports the FadePaint styleable array and its attribute indexes; each index field is a
 * position in fadePaint, for lookups in a TypedArray.
 */
package app.resources;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * Styleable attribute sets and the indexes of their attributes.
 */
public final class StyleableRes {

    public static int[] fadePaint = R.styleable.FadePaint;

    public static int fadePaintColor = R.styleable.FadePaint_fadePaintColor;

    public static int fadePaintMaxAlpha = R.styleable.FadePaint_fadePaintMaxAlpha;

    public static int fadePaintMinAlpha = R.styleable.FadePaint_fadePaintMinAlpha;
}
