/*
 * Checks how a picker cell in video mode decides whether a click picks a video. Each cell gets a
 * file path, a listener and a length. A click either passes the path to the listener or shows a
 * toast. The video() helper records each length in VideoLengthCache, so the cell reads the length
 * from there. tearDown resets the static video flag and the cache so no state carries into another
 * test.
 */
package com.teltario.mediapicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.teltario.mediapicker.imageutil.VideoLengthCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A grid cell in the video picker: only MP4 videos longer than three seconds can be picked. */
@RunWith(RobolectricTestRunner.class)
public class SelectedButtonTest {

    @After
    public void tearDown() {
        // Tool keeps video mode in static state, so it must be switched off after each test, and
        // the cache is released so one test's entries cannot answer another test's lookups.
        Tool.setIsVideoshow(false);
        VideoLengthCache.release();
    }

    /**
     * The length is given as milliseconds in a string. The file is created empty, so only the
     * cache entry supplies its length.
     */
    private static String video(String name, String lengthMs) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        f.createNewFile();
        new VideoLengthCache().put(f.getAbsolutePath(), lengthMs);
        return f.getAbsolutePath();
    }

    @Test
    public void videoModeRefusesShortOrNonMp4VideosAndShowsTheLength() throws Exception {
        Tool.setIsVideoshow(true);
        // With single select, each accepted click adds exactly one entry to picked.
        Tool.setAllowMultiSelect(false);
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<Object> picked = new ArrayList<Object>();
        SelectedButton.SelectedButtonListener listener = new SelectedButton.SelectedButtonListener() {
            @Override
            public boolean onSelectedButtonStateChange(boolean selected, Object data) {
                picked.add(data);
                return true;
            }

            @Override
            public void showDetailButtonDidClicked(Object data) {
            }
        };

        // At 3000 ms, short.mp4 sits exactly on the three-second limit and is still refused.
        // clip.3gp is long enough but has the wrong format. Only long.mp4 at 75000 ms passes both
        // checks.
        String[] videos = {video("short.mp4", "3000"), video("clip.3gp", "60000"), video("long.mp4", "75000")};
        List<SelectedButton> cells = new ArrayList<SelectedButton>();
        for (String v : videos) {
            SelectedButton cell = new SelectedButton(activity);
            cell.setImageData(v);
            cell.setSelectedButtonListener(listener);
            cell.setVideoLengthAndShadowIfNeed(v);
            cell.performClick();
            cells.add(cell);
        }

        // 75000 ms is 75 seconds, which is one minute and fifteen seconds in mm:ss form.
        assertEquals("01:15", ((TextView) cells.get(2).findViewById(R.id.video_length)).getText().toString());
        assertEquals(1, picked.size());
        assertEquals(videos[2], picked.get(0));
        // clip.3gp was clicked after short.mp4, so the latest toast is the format message, not the
        // length one.
        assertEquals(activity.getString(R.string.video_only_support_mp4), ShadowToast.getTextOfLatestToast());

        picked.clear();
        // Clicking the short MP4 again on its own makes its message the latest toast, so the
        // length rule is checked apart from the format rule.
        cells.get(0).performClick();
        assertEquals(0, picked.size());
        assertEquals(activity.getString(R.string.video_length_too_short), ShadowToast.getTextOfLatestToast());
    }
}
