package com.teltario.microfilm.util;

/**
 * A Future represents the result of an asynchronous computation. Methods are
 * provided to check if the computation is complete and to retrieve the
 * result of the computation.
 */
public interface Future<T> {
    /**
     * Returns the result of the computation.
     */
    T get();
    /**
     * Request to stop the computation.
     */
    void cancel();
    /**
     * Return whether the computation is cancelled.
     */
    boolean isCancelled();
    /**
     * Returns whether the computation is done or not
     */
    boolean isDone();
}
