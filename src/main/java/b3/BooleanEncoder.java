/*
 * Boolean value encoder that JsonEncoderConfig registers by default; it writes the value as a JSON
 * boolean.
 */
package b3;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

public final class BooleanEncoder implements ValueEncoder<Boolean> {
    @Override
    public final void encode(Boolean value, ValueEncoderContext context) {
        // Delegates to JsonEncoderConfig.b, which passes the boolean to context.add.
        JsonEncoderConfig.b(value, context);
    }
}
