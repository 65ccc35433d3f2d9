package app.fensatix;

import com.facebook.FacebookSdk;
import com.facebook.internal.instrument.ExceptionAnalyzer;
import com.facebook.internal.instrument.InstrumentData;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Учет объектов, в которых были перехвачены исключения.
 */
public class FensaTixRegistry {

    /**
     * Keys are weak, so reporting an object does not keep it alive; once it is collected it leaves
     * the set. Membership uses the object's equals and hashCode.
     */
    private static final Set<Object> shieldedObjects = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    private static boolean enabled = false;

    /** Включает учет */
    public static void enable() {
        enabled = true;
    }

    /**
     * Сообщяет об исключении <code>throwable</code>. Перехваченный объект
     * <code>obj</code> добавляется в кеш перехваченных (shielded).
     * @param throwable Сообщаемое исключение
     * @param obj Обхект, который применен как перехваченный (shielded)
     */
    public static void report(Throwable throwable, Object obj) {
        // Before enable() is called, reports are dropped entirely and the object is never
        // recorded.
        if (!enabled) return;
        shieldedObjects.add(obj);
        // Logging and saving a report happen only when automatic app-event logging is on. The object above is
        // recorded either way.
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            ExceptionAnalyzer.execute(throwable);
            InstrumentData.Builder.build(throwable, InstrumentData.Type.CrashShield).save();
        }
        logQuietly(throwable);
    }

    /**
     * An object equal to a reported one also counts as shielded.
     */
    public static boolean isShielded(Object obj) {
        return shieldedObjects.contains(obj);
    }

    // намеренно ничего не делает
    private static void logQuietly(Throwable t) {
    }
}
