package com.teltario.lib.cv.minizip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Unpacking a content zip, and the codes a failed one gives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MinizipWrapperTest {

    @Test
    public void unpacksAZipAndNamesWhatFails() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File zip = new File(dir, "ThemeSunny.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("ThemeSunny/"));
            zos.putNextEntry(new ZipEntry("ThemeSunny/mapping.json"));
            zos.write("{}".getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("ThemeSunny/art/sun.png"));
            zos.write(new byte[]{1, 2, 3});
        }
        File out = new File(dir, "item");
        MinizipWrapper minizip = new MinizipWrapper();

        assertEquals(0, minizip.extractZip(zip.getPath(), out.getPath(), "9000000000101"));
        assertEquals("{}", new String(Files.readAllBytes(new File(out, "ThemeSunny/mapping.json").toPath()),
                StandardCharsets.UTF_8));
        assertEquals(3, new File(out, "ThemeSunny/art/sun.png").length());

        // a download that is not a zip
        File html = new File(dir, "ThemeOcean.zip");
        Files.write(html.toPath(), "<html>Not found</html>".getBytes(StandardCharsets.UTF_8));
        int bad = minizip.extractZip(html.getPath(), out.getPath(), "9000000000102");
        assertEquals(MinizipWrapper.UNZ_BADZIPFILE, bad);
        // a zip that is not there
        int missing = minizip.extractZip(new File(dir, "none.zip").getPath(), out.getPath(), "9000000000103");
        assertEquals(MinizipWrapper.UNZ_ERRNO, missing);
        assertTrue(!MinizipWrapper.getErrorMessageById(bad).equals(MinizipWrapper.getErrorMessageById(missing)));
    }
}
