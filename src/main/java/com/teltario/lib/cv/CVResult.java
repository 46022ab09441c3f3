/*
 * Holds the table of error messages returned to the UI; entries are reached by their position, so
 * the order of MSG is part of its meaning.
 */
package com.teltario.lib.cv;

/**
 * Used to return result to UI.
 * @see ERROR
 */
public class CVResult {
    public static final class ERROR {
        /**
         * Adding entries at the end keeps the positions of existing messages unchanged; inserting
         * in the middle shifts every later one.
         */
        public final static String[] MSG = {
                "none",
                "socket time out",
                "socket time out",
                "server error status code",
                "download file size incorrect",
                "ssl unverification",
                "io exception",
                "cancle action",
                "file already exist",
                "IAB error",
                "no route to host",
                "unknow host",
                "encrpyto error",
                "file not found",
                "error at the end of a file or stream during an input operation",
                "the problem during serialization objects",
                "No object to download",
                "Connection timed ou",//ConnectTimeoutException
                "Content unzip error.",
                "Device or resource busy.",
                "Content not purchased.",
                "Device or resource busy.",
        };
    }
}
