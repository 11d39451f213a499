package ch.tormelia.appserver.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process level helpers: the exit status the server ends with, and the time stamp of log lines.
 */
public class SysUtil {

    private static int exitStatus = 0;

    public static void setExitStatus(int status) {
        exitStatus = status;
    }

    /**
     * Ends the process with the status set last, e.g. 3501 asks the wrapper for a restart.
     */
    public static void exit() {
        System.exit(exitStatus);
    }

    /**
     * The current date and time as "dd.MM.yyyy HH:mm:ss".
     */
    public static String getDateAndTime() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
    }
}
