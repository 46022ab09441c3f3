package com.teltario.lib.cv.crypto;

import android.content.Context;
import android.util.Base64;

import com.teltario.lib.cv.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the index and set JSON that the content vendor keeps in app storage, and reads them
 * back. The file is Base64 text of a random 16-byte IV followed by the AES-128-CBC cipher text of
 * the UTF-8 JSON; the key is the first 16 bytes of the SHA-256 of the package name.
 */
public class CVCryptoManager {
    private static final String TAG = CVCryptoManager.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Writes plain, encrypted, to path. Returns 1 on success.
     */
    public int encrypt(Context context, String plain, String path) throws IOException, CryptoException {
        byte[] data;
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            data = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, data, IV_LENGTH, cipherText.length);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Encrypt fail: " + path, e);
        }
        OutputStream os = new FileOutputStream(path);
        try {
            os.write(Base64.encode(data, Base64.NO_WRAP));
        } finally {
            os.close();
        }
        return 1;
    }

    /**
     * Reads a file written by encrypt. A missing file throws; a file that does not decrypt gives "".
     */
    public String decryptNonNative(Context context, String path) throws FileNotFoundException {
        InputStream is = new FileInputStream(path);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            byte[] data = Base64.decode(bos.toByteArray(), Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) {
                LogUtils.e(TAG, "Decrypt fail, file too short: " + path);
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context),
                    new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            LogUtils.e(TAG, "Decrypt fail: " + path + " " + e);
            return "";
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private SecretKeySpec getKey(Context context) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
