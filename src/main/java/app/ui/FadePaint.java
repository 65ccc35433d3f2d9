/*
 * Wraps a Paint whose color comes from a styled attribute and whose alpha is interpolated between
 * a minimum and a maximum level by setFraction. fromContext reads the color and both alpha bounds
 * from the theme, falling back to resource defaults. The constructor clamps the bounds to 0..1 and
 * starts at full fraction.
 */
package app.ui;

import app.resources.FractionRes;
import app.resources.StringIds;
import app.resources.StyleableRes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;

public final class FadePaint {
    private final float maxAlpha;
    private final float minAlpha;
    private final Paint paint;
    private float fraction;
    private int alphaValue;

    private FadePaint(int color, float maxAlpha, float minAlpha) {
        // Clamping keeps alpha within 0..255 for any fraction in 0..1.
        if (maxAlpha > 1f) maxAlpha = 1f;
        if (maxAlpha < 0f) maxAlpha = 0f;
        if (minAlpha > 1f) minAlpha = 1f;
        if (minAlpha < 0f) minAlpha = 0f;
        paint = new Paint();
        paint.setColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color))); // ignore alpha
        this.maxAlpha = maxAlpha;
        this.minAlpha = minAlpha;
        // Starting at fraction 1 sets the paint to the maximum alpha.
        setFraction(1f);
    }

    public static FadePaint fromContext(Context context) {
        TypedArray array = context.obtainStyledAttributes(StyleableRes.fadePaint);
        int color = array.getColor(StyleableRes.fadePaintColor, context.getResources().getColor(StringIds.stringR));
        float maxAlpha = array.getFraction(StyleableRes.fadePaintMaxAlpha, 1, 1, context.getResources().getFraction(FractionRes.defaultMaxAlpha, 1, 0));
        float minAlpha = array.getFraction(StyleableRes.fadePaintMinAlpha, 1, 1, context.getResources().getFraction(FractionRes.defaultMinAlpha, 1, 1));
        array.recycle();
        return new FadePaint(color, maxAlpha, minAlpha);
    }

    public Paint getPaint() {
        return paint;
    }

    public void setFraction(float fraction) {
        // Stores the interpolated level in the fraction field, not the argument. Example: min 0.5,
        // max 1, fraction 0.5 gives 0.5 + 0.5 × 0.5 = 0.75, and 0.75 × 255 = 191.25, which
        // truncates to 191.
        this.alphaValue = (int) ((this.fraction = minAlpha + fraction * (maxAlpha - minAlpha)) * 0xff);
        paint.setAlpha(alphaValue);
    }
}
