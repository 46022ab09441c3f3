/*
 * Checks that InstantDraft keeps one instant draft: two saves in mode 1001, each passing the id
 * from getProjectExist(), must return the same project id. The second photo list must replace the
 * first in that project's describe.json, and the mydraft table must hold a single row for the
 * project whose checksum equals SHA1.CheckSum of that file.
 */
package com.teltario.microfilm.mydraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.util.SHA1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The instant draft is kept as one draft in Project/<id>/ and the mydraft table, checksum and all. */
@RunWith(RobolectricTestRunner.class)
public class InstantDraftTest {

    @Test
    public void aSecondInstantDraftRewritesTheFirst() throws Exception {
        // Storage is marked mounted first, so getExternalFilesDir yields the directory the draft
        // is written under.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        InstantDraft draft = new InstantDraft(app);

        // Arrays.asList is wrapped in a new ArrayList, the list type SaveProject takes.
        int first = draft.SaveProject(1001, draft.getProjectExist(), new ArrayList<>(Arrays.asList("/sdcard/DCIM/a.jpg")));
        int second = draft.SaveProject(1001, draft.getProjectExist(), new ArrayList<>(Arrays.asList("/sdcard/DCIM/b.jpg")));
        assertEquals(first, second);

        File describe = new File(app.getExternalFilesDir(null), "Project/" + second + "/describe.json");
        assertTrue(new String(Files.readAllBytes(describe.toPath()), StandardCharsets.UTF_8).contains("b.jpg"));

        ContentDB contentDB = new ContentDB(app);
        SQLiteDatabase db = contentDB.getReadableDatabase();
        // try-with-resources closes the cursor even when an assertion fails inside.
        try (Cursor c = db.rawQuery("SELECT id, checksum FROM mydraft", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(second, c.getInt(0));
            assertEquals(SHA1.CheckSum(describe), c.getString(1));
        }
        // The database is closed separately, after the cursor.
        db.close();
    }
}
