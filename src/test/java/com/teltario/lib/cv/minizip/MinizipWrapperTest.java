package com.teltario.lib.cv.minizip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The codes a failed unpack gives (a good one is unpacked in ContentVendorTest). */
@RunWith(RobolectricTestRunner.class)
public class MinizipWrapperTest {

    @Test
    public void namesWhatFails() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File out = new File(dir, "item");
        MinizipWrapper minizip = new MinizipWrapper();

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
