package ch.tormelia.appserver.util;

/**
 * Does one piece of work of a ThreadPool.
 */
public interface Worker {

    public void run(Object data);
}
