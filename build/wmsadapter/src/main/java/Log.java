import ch.tormelia.appserver.util.Logger;

/**
Log of a plug-in module: the logger that the module gets from the AppServer in init.
 */
public class Log {

    private static Logger logger;


    public static void setLogger(Logger log) {
        logger = log;
    }


    public static void message(String message) {
        logger.message(message);
    }


    public static void error(String message) {
        logger.error(message);
    }


    public static void error(String message, Exception e) {
        logger.error(message, e);
    }


    public static void debug(String message) {
        logger.debug(message);
    }


    public static void syserr(String message) {
        logger.syserr(message);
    }


    public static void incNestLevel() {
        logger.incNestLevel();
    }


    public static void decNestLevel() {
        logger.decNestLevel();
    }

}
