package ro.galrifen.httptunnel;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each task on an idle pooled thread, or on a new one, and returns that thread.
 * An interrupt aimed at a task neither ends its thread nor reaches the thread's next task.
 * shutdown() ends the idle threads at once and the busy ones when their task returns;
 * the pool keeps taking tasks after it.
 */
public class ThreadPool {

    private final Slf4jOptionalLogger log = new Slf4jOptionalLogger(getClass());
    private List idleThreads = new ArrayList();
    /**
     * Threads created before the latest shutdown() keep an older generation, so nextTask neither
     * parks nor waits them and they end.
     */
    private int generation = 0;
    private boolean debug = false;

    public synchronized Thread run(Runnable task) {
        PooledThread thread;
        if (idleThreads.isEmpty()) {
            thread = new PooledThread(generation);
            thread.task = task;
            // Non-daemon, so idle threads keep the JVM running until shutdown() releases them.
            thread.setDaemon(false);
            thread.start();
        } else {
            thread = (PooledThread) idleThreads.remove(idleThreads.size() - 1);
            thread.task = task;
            // Wakes every idle thread; each rechecks only its own task, so only the handed one
            // leaves the wait loop.
            notifyAll();
        }
        return thread;
    }

    public synchronized void shutdown() {
        generation++;
        idleThreads.clear();
        notifyAll();
    }

    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    private synchronized Runnable nextTask(PooledThread thread) {
        // Cleared under the pool lock, so interrupt() on this thread while it is idle does
        // nothing.
        thread.task = null;
        // an interrupt aimed at the task that returned must not reach the next one
        Thread.interrupted();
        if (thread.generation == generation) {
            idleThreads.add(thread);
        }
        while (thread.task == null && thread.generation == generation) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                // only a task handed over meanwhile can be interrupted: keep it for that task
                thread.interrupt();
            }
        }
        return thread.task;
    }

    private synchronized void logDebug(String msg) {
        if (debug) {
            log.debug(msg);
        }
    }

    private class PooledThread extends Thread {
        private final int generation;
        private Runnable task;

        PooledThread(int generation) {
            this.generation = generation;
        }

        public void interrupt() {
            synchronized (ThreadPool.this) {
                // an idle thread has no task to interrupt
                if (task != null) {
                    super.interrupt();
                }
            }
        }

        public void run() {
            logDebug("ThreadPool: started " + getName());
            for (Runnable current = task; current != null; current = nextTask(this)) {
                try {
                    current.run();
                } catch (Throwable th) {
                    // A failing task is logged and the thread goes on to its next task instead of
                    // ending.
                    log.error("", th);
                }
            }
            logDebug("ThreadPool: finished " + getName());
        }
    }
}
