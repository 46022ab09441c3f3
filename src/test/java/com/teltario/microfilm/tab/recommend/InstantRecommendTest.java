/*
 * Checks that saving an instant project through InstantRecommend writes describe.json under the
 * app's external files directory. It also checks that the myrecommend row for the returned id
 * stores the SHA-1 hex of that file's bytes. The test recomputes the digest from the file on disk
 * and reads the row back through ContentDB. A change to the file after hashing, or to the hex
 * format, therefore fails the comparison.
 */
package com.teltario.microfilm.tab.recommend;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.teltario.microfilm.config.ContentDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/** An instant project is written as describe.json and recorded with the SHA-1 of that file. */
@RunWith(RobolectricTestRunner.class)
public class InstantRecommendTest {

    @Test
    public void recordsTheSha1OfTheProjectItWrote() throws Exception {
        // Marks external storage as mounted before the save, since describe.json is read back from
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        InstantRecommend recommend = new InstantRecommend(app);
        ArrayList<String> photos = new ArrayList<>(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"));

        int id = recommend.SaveProject(1001, -1, photos, "Weekday");
        // getProjectExist is expected to report the id that SaveProject just returned.
        assertEquals(id, recommend.getProjectExist());

        File describe = new File(app.getExternalFilesDir(null), "Recommend/" + id + "/describe.json");
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(describe.toPath()))) {
            // %02x pads each byte to two lowercase hex digits, so 0x0a becomes "0a" and the
            // 20-byte SHA-1 digest is always 40 characters.
            expected.append(String.format("%02x", b));
        }

        ContentDB contentDB = new ContentDB(app);
        SQLiteDatabase db = contentDB.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT checksum, selectid FROM myrecommend WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            assertEquals(expected.toString(), c.getString(0));
            // selectid is expected to hold 9999999999999 for an instant project.
            assertEquals(9999999999999L, c.getLong(1));
        }
        db.close();
    }
}
