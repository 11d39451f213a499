/*
 * Every static method forwards to one shared Logger held in a static field, so a single setLogger
 * call redirects all callers at once. Without a logger, debug and the three nest-level methods do
 * nothing, while the other methods print a type label and the message.
 */
package ch.tormelia.appserver.util;

/**
 * Static access to the server log. Lines go to the logger that main sets; before one is set they
 * go to standard output.
 */
public class Log {

    private static Logger logger = null;

    public static void setLogger(Logger log) {
        logger = log;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Fallback line format, e.g. print("WARNING", "disk full") writes "WARNING, disk full".
     */
    private static void print(String type, String message) {
        System.out.println(type + ", " + message);
    }

    public static void message(String message) {
        if (logger == null) print("MESSAGE", message); else logger.message(message);
    }

    public static void warning(String message) {
        if (logger == null) print("WARNING", message); else logger.warning(message);
    }

    public static void error(String message) {
        if (logger == null) print("ERROR", message); else logger.error(message);
    }

    /**
     * Without a logger only the exception's toString is appended, so no stack trace is printed.
     */
    public static void error(String message, Exception e) {
        if (logger == null) print("ERROR", message + ": " + e); else logger.error(message, e);
    }

    /**
     * Debug lines are dropped until a logger is set.
     */
    public static void debug(String message) {
        if (logger != null) logger.debug(message);
    }

    public static void syserr(String message) {
        if (logger == null) print("SYSERR", message); else logger.syserr(message);
    }

    public static void syserr(String message, Exception e) {
        if (logger == null) print("SYSERR", message + ": " + e); else logger.syserr(message, e);
    }

    public static void security(String message) {
        if (logger == null) print("SECURITY", message); else logger.security(message);
    }

    /**
     * Nesting is kept only by the logger, so level changes made before setLogger are lost.
     */
    public static void setNestLevel(int level) {
        if (logger != null) logger.setNestLevel(level);
    }

    public static void incNestLevel() {
        if (logger != null) logger.incNestLevel();
    }

    public static void decNestLevel() {
        if (logger != null) logger.decNestLevel();
    }
}
