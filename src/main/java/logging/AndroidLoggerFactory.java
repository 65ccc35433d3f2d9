/*
 * Hands out SLF4J loggers keyed by a shortened form of the requested name. Each AndroidLogger is
 * created lazily and cached in a concurrent map. shortenName and abbreviate turn a dotted class
 * name into an Android log tag of at most 23 characters.
 */
package logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class AndroidLoggerFactory implements org.slf4j.ILoggerFactory {
    private final ConcurrentMap<String, org.slf4j.Logger> loggers = new ConcurrentHashMap<>();

    // Shortens a class name so that it fits the 23-character log tag limit.
    static String shortenName(String name) {
        int nameLength = 0;
        if (name == null) {
            return "null";
        }
        int length = name.length();
        if (length <= 23) {
            return name;
        }
        StringBuilder buf = new StringBuilder(26);
        int i = 0;
        while (true) {
            int dotIndex = name.indexOf('.', i);
            if (dotIndex == -1) {
                break;
            }
            int partLength = dotIndex - i;
            // Example: "com.sample.module.MainController" (32 chars) becomes "c*.s*.m*." plus the
            // 14-character simple name, exactly 23. A one-letter segment gets no star.
            buf.append(name.charAt(i));
            if (partLength > 1) {
                buf.append('*');
            }
            buf.append('.');
            i = dotIndex + 1;
            int bufLength2 = buf.length();
            if (bufLength2 > 23) {
                return abbreviate(name);
            }
            nameLength = bufLength2;
        }
        int remainingLength = length - i;
        // nameLength 0 means the name had no dot. Otherwise the abbreviated packages plus the
        // simple name must still fit in 23.
        if (nameLength == 0 || nameLength + remainingLength > 23) {
            return abbreviate(name);
        }
        return buf.append(name, i, length).toString();
    }

    private static String abbreviate(String name) {
        int length = name.length();
        int lastDotIndex = name.lastIndexOf('.');
        // With no dot, or a simple name over 23 characters, the result is "*" plus the last 22
        // characters, 23 in total.
        if (lastDotIndex == -1 || (length - lastDotIndex) - 1 > 23) {
            return "*" + name.substring(length - 22);
        }
        return name.substring(lastDotIndex + 1);
    }

    @Override
    public org.slf4j.Logger getLogger(String name) {
        String key = shortenName(name);
        org.slf4j.Logger slogger = this.loggers.get(key);
        if (slogger != null) {
            return slogger;
        }
        org.slf4j.Logger newInstance = new AndroidLogger(key);
        // putIfAbsent lets concurrent callers agree on one instance; different names that shorten
        // to the same tag share a logger.
        org.slf4j.Logger oldInstance = this.loggers.putIfAbsent(key, newInstance);
        if (oldInstance != null) {
            return oldInstance;
        }
        return newInstance;
    }
}
