package b3;

import Z2.g_2;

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

public final class d_2 implements a3.b_2<d_2> {
    private static final Z2.d_2<Object> e = new a_2();
    private static final Z2.f_2<String> f = new b3.b_2();
    private static final Z2.f_2<Boolean> g = new c_2();
    private static final b_2 h = new b_2();

    /**
     * A type is in at most one of a and b, because each registration removes the other entry.
     */
    private final Map<Class<?>, Z2.d_2<?>> a = new HashMap<>();
    private final Map<Class<?>, Z2.f_2<?>> b = new HashMap<>();
    private Z2.d_2<Object> c = d_2.e;
    private boolean d = false;

    /**
     * String, Boolean and Date start as value encoders. A later a() call for one of these types
     * replaces it.
     */
    public d_2() {
        p(String.class, f);
        p(Boolean.class, g);
        p(Date.class, h);
    }

    /**
     * These wrappers let a checked IOException escape undeclared through rethrow.
     */
    public static void b(Boolean value, g_2 context) {
        try {
            n(value, context);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void c(Object object, Z2.e_2 context) {
        try {
            l(object, context);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void d(String value, g_2 context) {
        try {
            m(value, context);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static void l(Object object, Z2.e_2 context) throws IOException {
        // Fallback for unregistered types, so it always throws. A null object fails earlier, at
        // getClass().
        throw new Z2.b_2("Couldn't find encoder for type " + object.getClass().getCanonicalName());
    }

    private static void m(String value, g_2 context) throws IOException {
        context.e(value);
    }

    private static void n(Boolean value, g_2 context) throws IOException {
        context.f(value);
    }

    public Z2.a_2 i() {
        return new Z2.a_2() {
            @Override
            public String a(Object object) {
                StringWriter writer = new StringWriter();
                try {
                    // An IOException is dropped, and any text written before it is still returned.
                    b(object, writer);
                } catch (IOException e) {
                    // ignored
                }
                return writer.toString();
            }

            @Override
            public void b(Object object, Writer out) throws IOException {
                e_2 writer;
                // Each call builds a new writer over the current encoders, fallback and
                // null-handling flag.
                writer = new e_2(out, d_2.this.a, d_2.this.b, d_2.this.c, d_2.this.d);
                writer.k(object, false);
                writer.u();
            }
        };
    }

    public d_2 j(a3.a_2 module) {
        module.a(this);
        return this;
    }

    public d_2 k(boolean ignoreNullValues) {
        this.d = ignoreNullValues;
        return this;
    }

    @Override
    public <T> d_2 a(Class<T> type, Z2.d_2<? super T> objectEncoder) {
        a.put(type, objectEncoder);
        b.remove(type);
        return this;
    }

    public <T> d_2 p(Class<T> type, Z2.f_2<? super T> objectEncoder) {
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

    private static final class b_2 implements Z2.f_2<Date> {
        private static final DateFormat a;

        static {
            // UTC, Locale.US, milliseconds and a literal Z. For example, new Date(0) formats as
            // 1970-01-01T00:00:00.000Z.
            a = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            a.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void a(Date value, g_2 context) throws IOException {
            context.e(a.format(value));
        }
    }
}
