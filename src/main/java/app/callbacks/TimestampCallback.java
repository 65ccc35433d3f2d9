package app.callbacks;

/** Функция обратного вызова с результатом как метка времени */
public interface TimestampCallback {
    /**
     * Функция обратного вызова с меткой времени.
     * @param timestamp Метка времени
     */
    void onTimestamp(long timestamp);
}
