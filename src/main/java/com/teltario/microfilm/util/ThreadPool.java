package com.teltario.microfilm.util;

import android.os.Process;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of named background threads that runs Jobs. Each submitted job gets a Future; when the
 * job ends (finished, failed or cancelled before it ran) the listener, if any, is called on the
 * worker thread with that Future.
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";
    private static final long KEEP_ALIVE_SECONDS = 10;

    /**
     * A unit of work. run() should check jc.isCancelled() in long loops and return early.
     */
    public interface Job<T> {
        T run(JobContext jc);
    }

    /**
     * What a running job can ask of the pool about itself.
     */
    public interface JobContext {
        boolean isCancelled();
    }

    private final ThreadPoolExecutor mExecutor;

    /**
     * Threads are named name-1, name-2, ... and run at background priority.
     */
    public ThreadPool(int coreSize, int maxSize, final String name) {
        mExecutor = new ThreadPoolExecutor(coreSize, maxSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger();

                    @Override
                    public Thread newThread(final Runnable r) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                r.run();
                            }
                        }, name + "-" + mCount.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
    }

    /**
     * Queues the job and returns its Future at once. listener may be null.
     */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable t) {
                    Log.w(TAG, "Exception in running a job", t);
                }
            }
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        @Override
        public synchronized T get() {
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Log.w(TAG, "get() interrupted", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return mResult;
        }

        @Override
        public void cancel() {
            mIsCancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }
    }
}
