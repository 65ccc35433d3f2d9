/*
 * String value encoder that JsonEncoderConfig registers by default; it writes the value as a JSON
 * string.
 */
package b3;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

public final class StringEncoder implements ValueEncoder<String> {
    @Override
    public final void encode(String value, ValueEncoderContext context) {
        // Delegates to JsonEncoderConfig.d, which passes the string to context.add.
        JsonEncoderConfig.d(value, context);
    }
}
