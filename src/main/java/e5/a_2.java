package e5;

import X4.h_2;

import java.lang.reflect.Method;

import k5.l_2;

public class a_2 {

    public void a(Throwable cause, Throwable exception) {
        try {
            l_2.e(cause, "cause");
            l_2.e(exception, "exception");
            Method method = a_3.b;
            // b is the addSuppressed method found below. When it was not found, the call is
            // skipped silently.
            if (method != null)
                method.invoke(cause, exception);
        } catch (Throwable thrown) {
            // Any failure, including an InvocationTargetException from invoke, is rethrown as is,
            // without wrapping.
            throw rethrow(thrown);
        }
    }

    public n5.c_2 b() {
        return new n5.b_2();
    }

    /** Throws the given throwable without declaring it */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates unchanged. The
        // method never returns normally.
        throw (T) thrown;
    }

    /** Looks up the suppressed-exception methods of {@link Throwable} by reflection */
    private static final class a_3 {
        public static final a_3 a = new a_3();
        public static final Method b;
        public static final Method c;

        static {
            // getMethods lists only public methods, inherited ones included.
            Method[] methods = Throwable.class.getMethods();
            l_2.d(methods, "throwableMethods");

            Method addSuppressed = null;
            for (Method method : methods) {
                if (l_2.a(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    l_2.d(parameterTypes, "it.parameterTypes");
                    if (l_2.a(h_2.y(parameterTypes), Throwable.class)) {
                        addSuppressed = method;
                        break;
                    }
                }
            }
            b = addSuppressed;

            // Matched by name alone; the first method found is kept.
            Method getSuppressed = null;
            for (Method method : methods) {
                if (l_2.a(method.getName(), "getSuppressed")) {
                    getSuppressed = method;
                    break;
                }
            }
            c = getSuppressed;
        }
    }
}
