/*
 * Reads a zip one entry at a time with ZipInputStream and writes each entry under a destination
 * folder. Every outcome maps to an integer code: missing paths, entries that resolve outside the
 * folder, empty archives, format errors, checksum errors and I/O failures. Codes are returned
 * instead of thrown, so callers compare them against the constants and log the text from
 * getErrorMessageById.
 */
package com.teltario.lib.cv.minizip;

import android.text.TextUtils;

import com.teltario.lib.cv.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Unpacks content zips with java.util.zip. extractZip returns 0 or one of the error codes below,
 * which getErrorMessageById turns into text.
 */
public class MinizipWrapper {
    private static final String TAG = MinizipWrapper.class.getSimpleName();

    public static final int UNZ_OK = 0;
    /** Reading the zip or writing a file failed. */
    public static final int UNZ_ERRNO = -1;
    /** A path is missing. */
    public static final int UNZ_PARAMERROR = -102;
    /** The file is not a zip, or it holds no entry. */
    public static final int UNZ_BADZIPFILE = -103;
    /** An entry does not match its checksum. */
    public static final int UNZ_CRCERROR = -105;

    /**
     * Extracts every entry of zipPath under destDir, keeping the entries' folders. itemId only
     * names the item in the log.
     */
    public int extractZip(String zipPath, String destDir, String itemId) {
        if (TextUtils.isEmpty(zipPath) || TextUtils.isEmpty(destDir)) {
            return UNZ_PARAMERROR;
        }
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            int count = 0;
            byte[] buffer = new byte[8192];
            // The canonical root is taken once so that each entry's canonical path can be compared
            // against it. For example, with destDir /a/b an entry named ../c resolves to /a/c and
            // is rejected.
            String destRoot = new File(destDir).getCanonicalPath();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                count++;
                File file = new File(destDir, entry.getName());
                String filePath = file.getCanonicalPath();
                // Adding the separator keeps a sibling such as /a/bc from passing the prefix test
                // for /a/b; an entry that resolves to the root itself is allowed.
                if (!filePath.equals(destRoot) && !filePath.startsWith(destRoot + File.separator)) {
                    LogUtils.e(TAG, "Entry outside extract folder in zip of item " + itemId);
                    // Returning here stops extraction midway, so files written for earlier entries
                    // stay on disk.
                    return UNZ_BADZIPFILE;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made even when the zip lists no directory entries for them.
                file.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(file);
                try {
                    int len;
                    // ZipInputStream's read returns -1 at the end of the current entry, not of the
                    // whole archive, so this loop copies exactly one entry.
                    while ((len = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                }
            }
            // A file in which ZipInputStream finds no entry gets the same bad-zip code as a format
            // error.
            if (count == 0) {
                LogUtils.e(TAG, "No entry in zip of item " + itemId);
                return UNZ_BADZIPFILE;
            }
            return UNZ_OK;
        } catch (ZipException e) {
            LogUtils.e(TAG, "Bad zip of item " + itemId + ": " + e.getMessage());
            // ZipException extends IOException, so it has to be caught before the general case. A
            // checksum failure is told apart only by CRC appearing in the message; any other zip
            // error gives UNZ_BADZIPFILE.
            return e.getMessage() != null && e.getMessage().contains("CRC") ? UNZ_CRCERROR : UNZ_BADZIPFILE;
        } catch (IOException e) {
            LogUtils.e(TAG, "Unzip item " + itemId + " fail: " + e.getMessage());
            return UNZ_ERRNO;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getErrorMessageById(int id) {
        switch (id) {
            case UNZ_OK:
                return "ok";
            case UNZ_ERRNO:
                return "read or write error";
            case UNZ_PARAMERROR:
                return "parameter error";
            case UNZ_BADZIPFILE:
                return "bad zip file";
            case UNZ_CRCERROR:
                return "crc error";
            default:
                // Codes not defined here still get text, with the number appended.
                return "unknown error " + id;
        }
    }
}
