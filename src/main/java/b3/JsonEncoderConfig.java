/*
 * Collects JSON encoders per type, either ObjectEncoders or ValueEncoders, plus a fallback and a
 * null-handling flag. build returns a DataEncoder that copies this configuration into a fresh
 * JsonDataEncoderBuilder on every encode, so registrations made after build still take effect. The
 * built-in String, Boolean and Date encoders go through the static wrappers b, c and d. Those call
 * l, m and n and rethrow any checked exception unchecked, so the encoders need not declare
 * IOException.
 */
package b3;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoderConfig implements EncoderConfig<JsonEncoderConfig> {
    /**
     * Shared by every instance. DefaultFallbackEncoder, StringEncoder and BooleanEncoder hold no
     * fields.
     */
    private static final ObjectEncoder<Object> e = new DefaultFallbackEncoder();
    private static final ValueEncoder<String> f = new StringEncoder();
    private static final ValueEncoder<Boolean> g = new BooleanEncoder();
    private static final TimestampEncoder h = new TimestampEncoder();

    /**
     * A type is in at most one of a and b, because each registration removes the other entry.
     */
    private final Map<Class<?>, ObjectEncoder<?>> a = new HashMap<>();
    private final Map<Class<?>, ValueEncoder<?>> b = new HashMap<>();
    /**
     * No method here assigns c, so the fallback is always e, which throws for any unregistered
     * type.
     */
    private ObjectEncoder<Object> c = JsonEncoderConfig.e;
    /**
     * Passed to ignoreNullValues on each builder; false unless ignoreNullValues is called.
     */
    private boolean d = false;

    /**
     * String, Boolean and Date start as value encoders. A later registerEncoder call with an
     * ObjectEncoder for one of these types replaces it.
     */
    public JsonEncoderConfig() {
        registerEncoder(String.class, f);
        registerEncoder(Boolean.class, g);
        registerEncoder(Date.class, h);
    }

    /**
     * These wrappers let a checked IOException escape undeclared through rethrow.
     */
    public static void b(Boolean value, ValueEncoderContext context) {
        try {
            n(value, context);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void c(Object object, ObjectEncoderContext context) {
        try {
            l(object, context);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void d(String value, ValueEncoderContext context) {
        try {
            m(value, context);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static void l(Object object, ObjectEncoderContext context) throws IOException {
        // Fallback for unregistered types, so it always throws. A null object fails earlier, at
        // getClass().
        throw new EncodingException("Couldn't find encoder for type " + object.getClass().getCanonicalName());
    }

    private static void m(String value, ValueEncoderContext context) throws IOException {
        context.add(value);
    }

    private static void n(Boolean value, ValueEncoderContext context) throws IOException {
        context.add(value);
    }

    /**
     * The returned encoder reads a, b, c and d when it encodes, not when build runs.
     */
    public DataEncoder build() {
        return new DataEncoder() {
            @Override
            public String encode(Object object) {
                StringWriter writer = new StringWriter();
                try {
                    // An IOException is dropped, and any text written before it is still returned.
                    encode(object, writer);
                } catch (IOException e) {
                    // ignored
                }
                return writer.toString();
            }

            @Override
            public void encode(Object object, Writer out) throws IOException {
                // Each call builds a new JSON writer over the current encoders, fallback and
                // null-handling flag: the library's own, through a JsonDataEncoderBuilder.
                JsonDataEncoderBuilder writer = new JsonDataEncoderBuilder()
                        .registerFallbackEncoder(JsonEncoderConfig.this.c).ignoreNullValues(JsonEncoderConfig.this.d);
                // The registration order between the two maps does not matter, because a type sits
                // in at most one of them.
                for (Map.Entry<Class<?>, ObjectEncoder<?>> entry : JsonEncoderConfig.this.a.entrySet()) {
                    // Raw types are needed because the wildcard map entries cannot match the
                    // generic registerEncoder. The put in registerEncoder keeps each key and
                    // encoder type-consistent.
                    writer.registerEncoder((Class) entry.getKey(), (ObjectEncoder) entry.getValue());
                }
                for (Map.Entry<Class<?>, ValueEncoder<?>> entry : JsonEncoderConfig.this.b.entrySet()) {
                    writer.registerEncoder((Class) entry.getKey(), (ValueEncoder) entry.getValue());
                }
                writer.build().encode(object, out);
            }
        };
    }

    /**
     * The Configurator registers on this same instance, and this is returned for chaining.
     */
    public JsonEncoderConfig configureWith(Configurator module) {
        module.configure(this);
        return this;
    }

    public JsonEncoderConfig ignoreNullValues(boolean ignoreNullValues) {
        this.d = ignoreNullValues;
        return this;
    }

    @Override
    public <T> JsonEncoderConfig registerEncoder(Class<T> type, ObjectEncoder<? super T> objectEncoder) {
        a.put(type, objectEncoder);
        b.remove(type);
        return this;
    }

    @Override
    public <T> JsonEncoderConfig registerEncoder(Class<T> type, ValueEncoder<? super T> objectEncoder) {
        b.put(type, objectEncoder);
        a.remove(type);
        return this;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast to T lets a checked Throwable be thrown undeclared. The return type
        // only lets callers write throw rethrow(...).
        throw (T)throwable;
    }

    private static final class TimestampEncoder implements ValueEncoder<Date> {
        private static final DateFormat a;

        static {
            // UTC, Locale.US, milliseconds and a literal Z. For example, new Date(0) formats as
            // 1970-01-01T00:00:00.000Z.
            a = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            a.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Date value, ValueEncoderContext context) throws IOException {
            // Date becomes a JSON string, not a number.
            context.add(a.format(value));
        }
    }
}
