package com.teltario.lib.cv.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cached index and set files, as ContentParser reads them back. */
@RunWith(RobolectricTestRunner.class)
public class CVCryptoManagerTest {

    @Test
    public void cachedJsonIsKeptEncryptedAndReadsBackOnlyFromItsOwnFormat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String json = "{\"id\":\"theme-basic\",\"name\":\"Sonne \u00fcber dem Meer\"}";
        File index = new File(app.getFilesDir(), "index.json");
        CVCryptoManager cm = new CVCryptoManager();

        assertEquals(1, cm.encrypt(app, json, index.getPath()));
        String stored = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
        assertFalse(stored.contains("theme-basic"));
        assertEquals(json, cm.decryptNonNative(app, index.getPath()));

        // a file it did not write (here plain JSON) reads as nothing
        File plain = new File(app.getFilesDir(), "default.json");
        try (FileOutputStream os = new FileOutputStream(plain)) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("", cm.decryptNonNative(app, plain.getPath()));

        try {
            cm.decryptNonNative(app, new File(app.getFilesDir(), "missing.json").getPath());
            fail("a missing file must throw");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().contains("missing.json"));
        }
    }
}
