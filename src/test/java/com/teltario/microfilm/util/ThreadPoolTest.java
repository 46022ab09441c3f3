/*
 * Tests ThreadPool's submit path. A Job runs on a worker thread whose name starts with the pool's
 * name, and its return value becomes the Future's result. The FutureListener receives that same
 * Future when the job finishes. The second test holds the pool's worker with a blocking job so a
 * second job stays queued, cancels it, then releases the worker. The listener must still fire with
 * isCancelled true, while run is never called. Latches with five-second timeouts let the test
 * thread wait for the worker without hanging if a callback never comes.
 */
package com.teltario.microfilm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs run on the pool's named threads and reach their listener through the Future. */
@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

    @Test
    public void runsTheJobAndHandsItsResultToTheListener() throws Exception {
        ThreadPool pool = new ThreadPool(1, 1, "Event-Test-pool");
        final AtomicReference<String> thread = new AtomicReference<>();
        final AtomicReference<Future<String>> done = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);

        Future<String> future = pool.submit(new ThreadPool.Job<String>() {
            @Override
            public String run(ThreadPool.JobContext jc) {
                thread.set(Thread.currentThread().getName());
                return "decoded";
            }
        }, new FutureListener<String>() {
            @Override
            public void onFutureDone(Future<String> f) {
                done.set(f);
                latch.countDown();
            }
        });

        // Waiting on the latch first ensures the listener has run before future.get and the
        // identity check on done.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals("decoded", future.get());
        // The listener receives the very Future object that submit returned.
        assertEquals(future, done.get());
        assertTrue(future.isDone());
        assertFalse(future.isCancelled());
        assertTrue(thread.get().startsWith("Event-Test-pool"));
    }

    @Test
    public void aJobCancelledBeforeItsTurnDoesNotRunButIsReported() throws Exception {
        // The test relies on this pool running one job at a time: while the first job blocks on
        // release, the next submitted job cannot start.
        ThreadPool pool = new ThreadPool(1, 1, "Event-Test-pool");
        final CountDownLatch release = new CountDownLatch(1);
        // A null listener: the blocking job needs no completion callback.
        pool.submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext jc) {
                try {
                    // The timeout bounds the worker's wait at five seconds if release is never
                    // counted down.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the catch cleared, so code further up the
                    // worker thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }, null);

        final AtomicBoolean ran = new AtomicBoolean();
        final CountDownLatch reported = new CountDownLatch(1);
        final AtomicBoolean reportedCancelled = new AtomicBoolean();
        Future<String> queued = pool.submit(new ThreadPool.Job<String>() {
            @Override
            public String run(ThreadPool.JobContext jc) {
                ran.set(true);
                return "late";
            }
        }, new FutureListener<String>() {
            @Override
            public void onFutureDone(Future<String> f) {
                reportedCancelled.set(f.isCancelled());
                reported.countDown();
            }
        });
        // Cancelling before release guarantees the job is still waiting in the queue, not running,
        // when it is cancelled.
        queued.cancel();
        release.countDown();

        assertTrue(reported.await(5, TimeUnit.SECONDS));
        assertTrue(reportedCancelled.get());
        assertFalse(ran.get());
        // A cancelled job's get returns null rather than throwing.
        assertEquals(null, queued.get());
    }
}
