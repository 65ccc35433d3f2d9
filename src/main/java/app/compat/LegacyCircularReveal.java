/*
 * Empty deprecated subclass of the Material circular-reveal evaluator that adds no behaviour.
 */
package app.compat;

@Deprecated
public class LegacyCircularReveal extends com.google.android.material.circularreveal.CircularRevealWidget.CircularRevealEvaluator {
}
