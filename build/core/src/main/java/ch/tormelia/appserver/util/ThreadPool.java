package ch.tormelia.appserver.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A fixed number of threads, each with its own worker, that run the queued work in turn.
 */
public class ThreadPool {

    private LinkedBlockingQueue queue = new LinkedBlockingQueue();

    /**
     * Starts size threads; each makes one instance of workerClass, a Worker.
     */
    public ThreadPool(int size, Class workerClass) throws Exception {
        for (int i = 0; i < size; i++) {
            final Worker worker = (Worker) workerClass.getDeclaredConstructor().newInstance();
            Thread t = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            worker.run(queue.take());
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            Log.error("ThreadPool", e);
                        }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    public void doWork(Object data) {
        queue.add(data);
    }
}
