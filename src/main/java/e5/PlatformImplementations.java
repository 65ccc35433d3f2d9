package e5;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public class PlatformImplementations {

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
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

    public kotlin.random.Random defaultPlatformRandom() {
        return new kotlin.random.FallbackThreadLocalRandom();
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
            Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");

            Method addSuppressed = null;
            for (Method method : methods) {
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        addSuppressed = method;
                        break;
                    }
                }
            }
            b = addSuppressed;

            // Matched by name alone; the first method found is kept.
            Method getSuppressed = null;
            for (Method method : methods) {
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    getSuppressed = method;
                    break;
                }
            }
            c = getSuppressed;
        }
    }
}
