/*
 * Checks the my-work tab. saveVideoShow writes a project folder under the external files
 * directory, holding a describe.json that names a clip and a thumbnail. It also writes a
 * myrecommend row in ContentDB whose checksum is the SHA-1 of that JSON. The launcher then opens
 * on tab 2, where the row's title must appear with the empty text hidden. Clicking the card must
 * start VideoShowActivity with the work's id, title, video URI and editor extras. A CdnServer from
 * stubs/cdn serves the region lookup for each test.
 */
package com.teltario.microfilm.tab.mywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.tab.TabMainActivity;
import com.teltario.stubs.cdn.CdnServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The my-work tab lists the saved works of the database, and a work's card reopens it in its editor. */
@RunWith(RobolectricTestRunner.class)
public class MyWorkFragmentTest {

    /**
     * Started before and stopped after each test, so every test gets its own server.
     */
    private CdnServer mCdn;

    @Before
    public void startTheStandInCdn() throws Exception {
        mCdn = CdnServer.start(new File("stubs/cdn"));
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
    }

    @After
    public void stopTheStandInCdn() {
        mCdn.stop();
    }

    /** A saved video show as the editor records it: its project folder and its row. */
    private static int saveVideoShow(Application app, String title) throws Exception {
        // The clip only has to exist, since describe.json refers to it by its absolute path.
        File clip = new File(app.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0});
        // The fixed id also names the project folder Recommend/3, which ties the row to its files.
        int id = 3;
        File project = new File(app.getExternalFilesDir(null), "Recommend/" + id);
        // mkdirs creates both Recommend and the id folder. Its result is ignored, since the folder
        // only has to exist afterwards.
        project.mkdirs();
        File describe = new File(project, "describe.json");
        // A minimal describe.json: UserVideoInfo with one entry, keyed 0, holding the clip's path.
        Files.write(describe.toPath(), ("{\"UserVideoInfo\":{\"0\":{\"path\":\"" + clip.getPath() + "\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(project, "thumbnail.jpg").toPath(), new byte[]{0});
        StringBuilder sha1 = new StringBuilder();
        // The hash covers the bytes read back from the file, so the checksum matches the file
        // exactly as stored. %02x gives two lowercase hex digits per byte, 40 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(describe.toPath()))) {
            sha1.append(String.format("%02x", b));
        }

        ContentValues row = new ContentValues();
        // Each column is stored as given: lmdfytime is the current time, and type 14, selectid 1,
        // the title and the videouri are passed through unchanged.
        row.put("id", id);
        row.put("type", 14);
        row.put("lmdfytime", System.currentTimeMillis());
        row.put("selectid", 1);
        row.put("checksum", sha1.toString());
        row.put("title", title);
        row.put("videouri", "content://media/external/video/media/5");
        // Inserting through ContentDB's own helper means the myrecommend table exists with the
        // schema that the database helper creates.
        ContentDB contentDB = new ContentDB(app);
        SQLiteDatabase db = contentDB.getWritableDatabase();
        db.insert("myrecommend", null, row);
        db.close();
        return id;
    }

    @Test
    public void listsASavedWorkWhoseCardOpensItsEditor() throws Exception {
        // Storage is marked mounted before the project is written under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("edit-shareprefs", Context.MODE_PRIVATE).edit()
                .putBoolean("first-enter-minimovie", false).commit();
        int id = saveVideoShow(app, "Trip");

        // visible() attaches the views, so the card can take a click.
        TabMainActivity launcher = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        ((TabLayout) launcher.findViewById(R.id.tabs)).getTabAt(2).select();
        // Runs the main-looper work queued by the tab switch before the list is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        View list = launcher.findViewById(R.id.mywork_recycler_view);
        assertEquals(View.GONE, launcher.findViewById(R.id.mywork_no_item_text).getVisibility());
        assertEquals("Trip", ((TextView) list.findViewById(R.id.mywork_text_title)).getText().toString());
        list.findViewById(R.id.mywork_cardview_layout).performClick();

        Intent editor = shadowOf(launcher).getNextStartedActivity();
        // Skips other started intents until one targets VideoShowActivity. An empty queue returns
        // null, which would throw here and fail the test.
        while (editor.getComponent() == null || !editor.getComponent().getClassName().equals(VideoShowActivity.class.getName())) {
            editor = shadowOf(launcher).getNextStartedActivity();
        }
        // MyWorkID, MyWork_Name and video_uri must carry the row's id, title and videouri,
        // alongside the fixed mode 1003, go-direct 2, FromWhere 0 and FromProject.
        assertEquals(1003, editor.getIntExtra("MiniMovieMode", -1));
        assertEquals(id, editor.getIntExtra("MyWorkID", -1));
        assertEquals("Trip", editor.getStringExtra("MyWork_Name"));
        assertEquals("content://media/external/video/media/5", editor.getStringExtra("video_uri"));
        assertEquals(2, editor.getIntExtra("go-direct", -1));
        assertEquals(0, editor.getIntExtra("FromWhere", -1));
        assertTrue(editor.getBooleanExtra("FromProject", false));
    }
}
