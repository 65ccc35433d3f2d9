/*
 * Supplies two platform hooks: adding a suppressed exception, and creating the default random
 * source. addSuppressed looks up the Throwable method by reflection once, in the nested holder's
 * static initializer, which runs on first use. It does nothing when that lookup found no method.
 * Every failure, from the null checks or from invoke, leaves the method unchanged through the
 * generic rethrow helper.
 */
package e5;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public class PlatformImplementations {

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            // A null for either argument makes these checks throw, and the catch below passes that
            // exception on as is.
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            // First access loads ReflectThrowable, which runs its static lookup once.
            Method method = ReflectThrowable.addSuppressedMethod;
            // This is the addSuppressed method found below. When it was not found, the call is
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
        // Returns a new instance on every call; nothing is cached.
        return new kotlin.random.FallbackThreadLocalRandom();
    }

    /** Throws the given throwable without declaring it */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates unchanged. The
        // method never returns normally.
        throw (T) thrown;
    }

    /** Looks up the suppressed-exception methods of {@link Throwable} by reflection */
    private static final class ReflectThrowable {
        public static final ReflectThrowable INSTANCE = new ReflectThrowable();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            // getMethods lists only public methods, inherited ones included.
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");

            Method addSuppressed = null;
            for (Method method : methods) {
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // singleOrNull gives null unless there is exactly one parameter, so only the
                    // addSuppressed(Throwable) overload matches.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        addSuppressed = method;
                        break;
                    }
                }
            }
            // Stays null when nothing matched, and addSuppressed then skips the call.
            addSuppressedMethod = addSuppressed;

            // Matched by name alone; the first method found is kept.
            Method getSuppressed = null;
            for (Method method : methods) {
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    getSuppressed = method;
                    break;
                }
            }
            getSuppressedMethod = getSuppressed;
        }
    }
}
