/*
 * Fallback object encoder, used for types with no registered encoder; it forwards to
 * JsonEncoderConfig.c.
 */
package b3;

/**
 * Default object encoder. It always fails, naming the value's class.
 */
public final class DefaultFallbackEncoder implements com.google.firebase.encoders.ObjectEncoder<Object> {
    @Override
    public final void encode(Object value, com.google.firebase.encoders.ObjectEncoderContext context) {
        JsonEncoderConfig.c(value, context);
    }
}
