/*
 * Eagerly built singleton that exposes one AndroidLoggerFactory, plus that factory's class name as
 * a string. Every getInstance() call returns the same object, and so the same logger cache.
 */
package logging;

public class LoggerFactory {
    private static final LoggerFactory INSTANCE;
    public static String VERSION;
    private static final String FACTORY_CLASS_NAME;
    private final org.slf4j.ILoggerFactory loggerFactory;

    static {
        INSTANCE = new LoggerFactory();
        VERSION = "1.6.99";
        FACTORY_CLASS_NAME = AndroidLoggerFactory.class.getName();
    }

    private LoggerFactory() {
        this.loggerFactory = new AndroidLoggerFactory();
    }

    public static LoggerFactory getInstance() {
        return INSTANCE;
    }

    public org.slf4j.ILoggerFactory getLoggerFactory() {
        return this.loggerFactory;
    }

    public String getLoggerFactoryClassStr() {
        return FACTORY_CLASS_NAME;
    }
}
