package b3;

import Z2.g_2;

public final class b_2 implements Z2.f_2<String> {
    @Override
    public final void a(String value, g_2 context) {
        // Delegates to d_2.d, which passes the string to context.e.
        d_2.d(value, context);
    }
}
