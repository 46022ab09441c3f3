/*
 * Streams the file through SHA-1 in 8 KB blocks and writes the 20-byte digest as 40 lower-case hex
 * digits.
 */
package com.teltario.microfilm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a file's content as 40 lower-case hex digits; content files are named by it.
 */
public class SHA1 {

    public static String CheckSum(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        // Each byte gives its high nibble, then its low one; the mask drops the sign, so byte -1
        // (0xFF) gives f then f.
        for (byte b : digest.digest()) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
