package com.teltario.microfilm.util;

/**
 * Callback for when a {@code Future} completes.
 */
public interface FutureListener<T> {
    /**
     * Called when the future is done.
     */
    void onFutureDone(Future<T> future);
}
