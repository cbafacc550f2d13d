/*
 * Tests on a real pooled thread that interrupts sent during a task or while the thread is idle
 * never reach its next task. It also tests that shutdown() ends idle threads, lets busy ones
 * finish and leaves run() usable.
 */
package ro.galrifen.httptunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ThreadPoolTest {

    /**
     * WAITING here can only mean the pool's wait() for a next task, since neither task checked
     * this way ever blocks.
     */
    private static void waitUntilIdle(Thread thread) throws InterruptedException {
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
    }

    @Test(timeout = 10000)
    public void interruptedThreadServesNextTaskWithoutTheInterrupt() throws Exception {
        ThreadPool pool = new ThreadPool();
        Thread thread = pool.run(new Runnable() {
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.yield();
                }
            }
        });
        thread.interrupt();
        waitUntilIdle(thread);
        // The thread now idles with task null, so PooledThread.interrupt drops this second
        // interrupt.
        thread.interrupt();

        final BlockingQueue<Boolean> interrupted = new ArrayBlockingQueue<Boolean>(1);
        // assertSame proves that the twice-interrupted thread is the one reused.
        assertSame(thread, pool.run(new Runnable() {
            public void run() {
                interrupted.add(Thread.currentThread().isInterrupted());
            }
        }));
        assertEquals(Boolean.FALSE, interrupted.poll(5, TimeUnit.SECONDS));
        pool.shutdown();
    }

    @Test(timeout = 10000)
    public void shutdownLetsBusyTaskEndAndPoolRunsTasksAfterIt() throws Exception {
        ThreadPool pool = new ThreadPool();
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicBoolean finished = new AtomicBoolean();
        Thread busy = pool.run(new Runnable() {
            public void run() {
                try {
                    release.await();
                    finished.set(true);
                } catch (InterruptedException ignored) {
                }
            }
        });
        Thread idle = pool.run(new Runnable() {
            public void run() {
            }
        });
        waitUntilIdle(idle);

        // shutdown raises the generation, so idle leaves nextTask with null and ends. busy, still
        // held on the latch, ends only after its task returns.
        pool.shutdown();
        idle.join();
        release.countDown();
        busy.join();
        assertTrue(finished.get());

        final CountDownLatch ran = new CountDownLatch(1);
        // No idle thread remains, so this starts a new thread of the new generation.
        pool.run(new Runnable() {
            public void run() {
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        pool.shutdown();
    }
}
