package b3;

import Z2.g_2;

public final class c_2 implements Z2.f_2<Boolean> {
    @Override
    public final void a(Boolean value, g_2 context) {
        // Delegates to d_2.b, which passes the boolean to context.f.
        d_2.b(value, context);
    }
}
