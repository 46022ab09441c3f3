/*
 * Opens YouTubeVideoDetailActivity on a YouTubeVideoData built from a Video model and a note of
 * #type, #name and #version fields. It then checks the apply button's label and the Intent its
 * click starts. A CdnServer serves stubs/cdn during each test, and its URLs are passed through the
 * cv.cdn and cv.geo system properties. A built-in theme or slideshow opens PickerActivity with the
 * editor's mode and the script's id. A theme the app lacks offers a download, and a higher version
 * asks for an update.
 */
package com.teltario.microfilm.youtube.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatistics;
import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.youtube.data.YouTubeVideoData;
import com.teltario.stubs.cdn.CdnServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An Inspiration video's page: what its button offers, and where "apply theme" leads. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeVideoDetailActivityTest {

    private CdnServer mCdn;

    @Before
    public void startCdn() throws IOException {
        mCdn = CdnServer.start(new File("stubs/cdn"));
        // Set per test and cleared in stopCdn, so each test sees the URLs of the server it just
        // started.
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
    }

    @After
    public void stopCdn() {
        // Idles the main looper first, so work the test queued runs while the server and
        // properties are still in place.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("cv.cdn");
        System.clearProperty("cv.geo");
        mCdn.stop();
    }

    /**
     * Builds the page with 12 views, 3 likes and 0 dislikes, drives it through setup, and idles
     * the main looper so posted UI updates land before the caller reads the views.
     */
    private static YouTubeVideoActivity open(String note) {
        Video video = new Video().setId("vid1")
                .setSnippet(new VideoSnippet().setTitle("Kate's birthday").setChannelTitle("MicroFilm"))
                .setStatistics(new VideoStatistics().setViewCount(BigInteger.valueOf(12))
                        .setLikeCount(BigInteger.valueOf(3)).setDislikeCount(BigInteger.ZERO));
        Intent intent = new Intent().putExtra("intent_extra_video_data", new YouTubeVideoData(video, note));
        YouTubeVideoDetailActivity activity = Robolectric.buildActivity(YouTubeVideoDetailActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return new YouTubeVideoActivity(activity);
    }

    /**
     * Wraps the page for reading the apply button's label and clicking it.
     */
    private static final class YouTubeVideoActivity {
        final YouTubeVideoDetailActivity activity;

        YouTubeVideoActivity(YouTubeVideoDetailActivity activity) {
            this.activity = activity;
        }

        String button() {
            return ((TextView) activity.findViewById(R.id.apply_theme_button_text)).getText().toString();
        }

        Intent apply() {
            activity.findViewById(R.id.apply_theme_button).performClick();
            // Returns the next Intent the activity started after the click, or null if it started
            // none.
            return shadowOf(activity).getNextStartedActivity();
        }
    }

    @Test
    public void applyingABuiltInThemeOpensThePickerForTheThemeEditor() {
        YouTubeVideoActivity page = open("#type:Theme;#name:Life;#version:1;");
        assertEquals("Kate's birthday", ((TextView) page.activity.findViewById(R.id.video_title)).getText().toString());
        // like_count shows the like count of 3 as plain text.
        assertEquals("3", ((TextView) page.activity.findViewById(R.id.like_count)).getText().toString());

        Intent picker = page.apply();

        assertEquals(PickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1001, picker.getIntExtra("MiniMovieMode", 0));
        // A theme picks one photo, up to the application's mPickPhotosNumber.
        assertFalse(picker.getBooleanExtra("AllowMultiSelect", true));
        assertEquals(((MicroFilmImpl) page.activity.getApplication()).mPickPhotosNumber, picker.getIntExtra("MaxLimit", 0));
        assertTrue(picker.getBooleanExtra("NextIntent", false));
        assertTrue(picker.getBooleanExtra("InActivity", false));
        assertFalse(picker.getBooleanExtra("fb-messenger-picking-flag", true));
        // These extras name MicroMovieActivity in this package as where the picker's result goes
        // next, with micromovie_title as the app name.
        assertEquals("com.teltario.microfilm", picker.getStringExtra("ClassName"));
        assertEquals("com.teltario.microfilm.preview.MicroMovieActivity", picker.getStringExtra("ActivityName"));
        assertEquals(page.activity.getString(R.string.micromovie_title), picker.getStringExtra("AppName"));
        // The Life theme's id, the same id that ScriptManagerBuiltInTest maps to the Life class.
        assertEquals(114090005L, picker.getLongExtra("selected_id_from_inspiration", -1));
    }

    @Test
    public void theButtonFollowsTheNotesTypeNameAndVersion() {
        // A built-in slideshow, named in any case: several photos for the slideshow editor.
        Intent picker = open("#type:slideshow;#name: jazz ;#version:1;").apply();
        assertEquals(1002, picker.getIntExtra("MiniMovieMode", 0));
        assertTrue(picker.getBooleanExtra("AllowMultiSelect", false));
        assertEquals(615110003L, picker.getLongExtra("selected_id_from_inspiration", -1));

        // A theme this app doesn't hold is downloaded first.
        YouTubeVideoActivity page = open("#type:Theme;#name:Birthday;#version:1;");
        assertEquals(page.activity.getString(R.string.youtube_video_detail_download_theme), page.button());

        // A theme made with a newer app asks for the update.
        page = open("#type:Theme;#name:Life;#version:99;");
        assertEquals(page.activity.getString(R.string.youtube_video_detail_update_theme), page.button());
    }
}
