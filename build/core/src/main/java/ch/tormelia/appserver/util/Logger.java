package ch.tormelia.appserver.util;

import java.util.Vector;

/**
 * A log that messages are written to, tagged with their type, module, time and nesting.
 */
public interface Logger {

    public void message(String message);

    public void warning(String message);

    public void error(String message);

    public void error(String message, Exception e);

    public void debug(String message);

    public void syserr(String message);

    public void syserr(String message, Exception e);

    public void security(String message);

    public void setNestLevel(int level);

    public void incNestLevel();

    public void decNestLevel();

    /**
     * The last lines logged, oldest first.
     */
    public Vector getLogTail();
}
