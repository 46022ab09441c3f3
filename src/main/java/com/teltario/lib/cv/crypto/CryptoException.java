package com.teltario.lib.cv.crypto;

/**
 * A cached index or set file could not be encrypted.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
