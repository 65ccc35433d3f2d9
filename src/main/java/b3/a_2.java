package b3;

/**
 * Default object encoder. It always fails, naming the value's class.
 */
public final class a_2 implements Z2.d_2<Object> {
    @Override
    public final void a(Object value, Z2.e_2 context) {
        d_2.c(value, context);
    }
}
