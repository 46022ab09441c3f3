/*
 * Checks the moments tab end to end. It saves an instant-movie project made from five photo files
 * through InstantRecommend.SaveProject, launches TabMainActivity and selects tab 1. The list must
 * show a card titled with today's weekday, with the empty text hidden. Clicking the card must
 * start MicroMovieActivity with the saved mode, the returned id, FromWhere 1 and IsInstant. A
 * CdnServer started from stubs/cdn serves the region lookup for the length of each test.
 */
package com.teltario.microfilm.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.tab.recommend.InstantRecommend;
import com.teltario.stubs.cdn.CdnServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The moments tab lists the instant movies made from the day's photos, and a card opens one. */
@RunWith(RobolectricTestRunner.class)
public class ThreeFragmentTest {

    /**
     * Started before and stopped after each test.
     */
    private CdnServer mCdn;

    @Before
    public void startTheStandInCdn() throws Exception {
        // cv.cdn and cv.geo are process-wide system properties, set before the launcher is built.
        mCdn = CdnServer.start(new File("stubs/cdn"));
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
    }

    @After
    public void stopTheStandInCdn() {
        mCdn.stop();
    }

    @Test
    public void listsTheDaysInstantMovieWhoseCardOpensIt() throws Exception {
        // External storage reports as mounted for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first-enter-minimovie keeps the launcher from starting the tutorial.
        app.getSharedPreferences("edit-shareprefs", Context.MODE_PRIVATE).edit()
                .putBoolean("first-enter-minimovie", false).commit();
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            File photo = new File(app.getFilesDir(), "photo" + i + ".jpg");
            // Each photo only has to exist as a file; its single byte is not image data.
            Files.write(photo.toPath(), new byte[]{0});
            photos.add(photo.getPath());
        }
        // SaveProject returns the project id, which is later compared with the RecommendID extra.
        // The 1001 passed here must come back as MiniMovieMode.
        int id = new InstantRecommend(app).SaveProject(1001, -1, photos, "Daily");

        // visible() attaches the window, so the views are laid out and can take clicks.
        TabMainActivity launcher = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        ((TabLayout) launcher.findViewById(R.id.tabs)).getTabAt(1).select();
        // Idling the main looper runs whatever the tab switch posted before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View list = launcher.findViewById(R.id.recommend_recycle_view);
        assertEquals(View.GONE, launcher.findViewById(R.id.recommend_textview).getVisibility());
        // A daily movie is named after the weekday it was made on.
        int[] weekdays = {R.string.sunday_title, R.string.monday_title, R.string.tuesday_title,
                R.string.wednesday_title, R.string.thursday_title, R.string.friday_title, R.string.saturday_title};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array
        // from Sunday. For example, Wednesday is 4, giving index 3, wednesday_title.
        String today = app.getString(weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
        // findViewById on the list returns the first matching view, which here is the one saved
        // card.
        assertEquals(today, ((TextView) list.findViewById(R.id.context_title)).getText().toString());

        list.findViewById(R.id.myrecommend_cardview_layout).performClick();
        Intent movie = shadowOf(launcher).getNextStartedActivity();
        // Skips started intents until one targets MicroMovieActivity. If none was started,
        // getNextStartedActivity returns null and the loop throws NullPointerException, failing
        // the test.
        while (movie.getComponent() == null || !movie.getComponent().getClassName().equals(MicroMovieActivity.class.getName())) {
            movie = shadowOf(launcher).getNextStartedActivity();
        }
        assertEquals(1001, movie.getIntExtra("MiniMovieMode", -1));
        assertEquals(id, movie.getIntExtra("RecommendID", -1));
        assertEquals(1, movie.getIntExtra("FromWhere", -1));
        assertTrue(movie.getBooleanExtra("IsInstant", false));
    }
}
