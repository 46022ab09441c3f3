/*
 * Round-trips theme drafts through ProjectConfig. The first test packs a ThemeInfo holding order,
 * center points, music, one text and one user subtitle into an int-keyed SparseArray together with
 * the photo list. It saves that with SaveProject and reads it back through ReadProject under the
 * returned id. The second writes describe.json under Recommend/5 in the external files directory
 * and reads it with readVideoShowDraft, checking that two changed subtitles of one theme both come
 * back.
 */
package com.teltario.microfilm.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.UserSubtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** A theme's draft saved as describe.json reads back with its order, music and texts. */
@RunWith(RobolectricTestRunner.class)
public class ProjectConfigTest {

    @Test
    public void aSavedThemeReadsBackItsOrderMusicAndSubtitles() {
        // Set before anything is saved or read, since both tests keep their drafts in external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MicroMovieActivity activity = Robolectric.buildActivity(MicroMovieActivity.class).get();
        ArrayList<String> photos = new ArrayList<>(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/c.jpg"));
        // The same list is stored under key 2 below, and the read-back NormalOrderPath is compared
        // with it.
        activity.mNormalOrderImagePath.addAll(photos);

        long themeId = 115030001L;
        ThemeInfo theme = new ThemeInfo();
        theme.mThemeID = themeId;
        // Every entry, the -1 included, must come back unchanged in the same order.
        theme.mOrderList = new int[]{2, 0, -1, 1};
        theme.mOrderCenterX = new float[]{0.25f, 0.5f, 0.5f, 0.75f};
        theme.mOrderCenterY = new float[]{0.5f, 0.4f, 0.5f, 0.6f};
        theme.mOrderType = 2;
        theme.mIsUserSelectMusic = true;
        theme.mMusicPath = "/sdcard/Music/summer.mp3";
        theme.mMusicStartTime = 1500;
        theme.mMusicEndTime = 31500;
        // mLiteral holds one word list per text; entry 0 reads back under userString plus the
        // theme id plus 0.
        theme.mLiteral.add(new ArrayList<>(Arrays.asList("Our", "holiday")));
        SubTitle subtitle = new SubTitle(activity);
        subtitle.mString.add("At the beach");
        subtitle.mUserSubtitle = new UserSubtitle();
        subtitle.mUserSubtitle.mStartTime = 4000;
        subtitle.mUserSubtitle.mDuration = 3000;
        subtitle.mUserSubtitle.mFontColor = 0xFFFF0000;
        subtitle.mUserSubtitle.mPosX = 0.5f;
        // Stored at key 0, so its fields read back under suffix 0 and the subtitle count is 1.
        theme.mUserSubtitle.put(0, subtitle);

        SparseArray<Object> project = new SparseArray<>();
        project.put(0, themeId);
        project.put(1, new ArrayList<>(Arrays.asList(theme)));
        project.put(2, photos);
        project.put(3, new float[]{-1, -1, -1});
        project.put(4, new float[]{-1, -1, -1});
        project.put(5, false);
        project.put(6, new ArrayList<Long>());
        project.put(7, new ArrayList<Integer>());
        project.put(10, "");
        project.put(11, "");
        project.put(12, "Kids");

        ProjectConfig config = new ProjectConfig(activity, false);
        // The returned id names the saved draft, and ReadProject takes it as a string.
        int id = config.SaveProject(1001, -1, project);
        HashMap<String, Object> read = config.ReadProject(String.valueOf(id));

        // Keys join field name and theme id with no separator, e.g. filename115030001.
        // Per-subtitle keys append the index, e.g. userStartTime1150300010.
        assertEquals(themeId, read.get("SelectThemeID"));
        assertArrayEquals(theme.mOrderList, (int[]) read.get("OrderList_" + themeId));
        // A delta of 0 demands exact float equality.
        assertArrayEquals(theme.mOrderCenterX, (float[]) read.get("CenterX_" + themeId), 0f);
        assertEquals(2, read.get("OrderType_" + themeId));
        assertEquals(photos, read.get("NormalOrderPath_" + themeId));
        assertEquals(true, read.get("mIsUserSelectMusic" + themeId));
        assertEquals("/sdcard/Music/summer.mp3", read.get("filename" + themeId));
        assertEquals(1500, read.get("starttime" + themeId));
        assertEquals(31500, read.get("endtime" + themeId));
        assertEquals(Arrays.asList("Our", "holiday"), read.get("userString" + themeId + "0"));
        assertEquals(1, read.get("userSubTitleNumber" + themeId));
        assertEquals(Arrays.asList("At the beach"), read.get("userSubTitle" + themeId + "0"));
        assertEquals(4000, read.get("userStartTime" + themeId + "0"));
        assertEquals(3000, read.get("userDuration" + themeId + "0"));
        assertEquals(0xFFFF0000, read.get("userColor" + themeId + "0"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aVideoShowDraftReadsBackEveryChangedSubtitleOfATheme() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The directory name 5 must match the id passed to readVideoShowDraft below.
        File dir = new File(activity.getExternalFilesDir(null), "Recommend/5");
        dir.mkdirs();
        // Two changed texts of one theme, as saveVideoShowJsonDraft writes them.
        Files.write(new File(dir, "describe.json").toPath(), ("{\"ProjectVersion\":1,\"ThemeSubtitleMap\":{\"115030001\":{"
                + "\"ChangeSubtitle\":\"Day one\",\"SubtitleIndex\":0,"
                + "\"ChangeSubtitle\":\"Day two\",\"SubtitleIndex\":2}}}").getBytes(StandardCharsets.UTF_8));

        // The two ChangeSubtitle and SubtitleIndex pairs share one JSON object. A reader keeping
        // only the last value of each key would give a single entry, so the size of 2 requires
        // both pairs.
        HashMap<String, Object> read = new ProjectConfig(activity, false).readVideoShowDraft("5");

        SparseArray<String> subtitles =
                ((LongSparseArray<SparseArray<String>>) read.get("ThemeSubtitleMap")).get(115030001L);
        assertEquals(2, subtitles.size());
        assertEquals("Day one", subtitles.get(0));
        assertEquals("Day two", subtitles.get(2));
    }
}
