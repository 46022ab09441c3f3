/*
 * Opens SlideshowDetailActivity on the Breeze item fetched from the CDN through StoreFixture. The
 * same button is tapped twice: the first tap downloads the item until the button reads apply, and
 * the second starts the media picker. The test checks the provider record left by the download and
 * the extras handed to the picker. The fixture starts and stops the CDN around the test.
 */
package com.teltario.microfilm.contentmanager.app;

import static com.teltario.microfilm.contentmanager.app.StoreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail page of a slideshow against the stand-in CDN of stubs/cdn. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowDetailActivityTest {

    private final StoreFixture mStore = new StoreFixture();

    @Before
    public void startCdn() throws Exception {
        mStore.start();
    }

    @After
    public void stopCdn() throws Exception {
        mStore.stop();
    }

    /**
     * Reads the label text of the download button, which changes as the item moves from download
     * to apply.
     */
    private static String button(SlideshowDetailActivity page) {
        return ((TextView) page.findViewById(R.id.theme_download_button_text)).getText().toString();
    }

    @Test
    public void showsItsItemAndDownloadsIt() throws Exception {
        ContentInfo breeze = StoreFixture.item("Slideshow", "9000000000201");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideshowDetailActivity.class)
                .putExtra("content_info", breeze);
        SlideshowDetailActivity page = Robolectric.buildActivity(SlideshowDetailActivity.class, intent)
                .setup().visible().get();

        assertEquals("Breeze", ((TextView) page.findViewById(R.id.theme_name)).getText().toString());
        // Before any download, the button offers to download.
        assertEquals(page.getString(R.string.download), button(page));
        page.findViewById(R.id.theme_download_button).performClick();
        // downloaded, recorded and loaded, the slideshow can be applied
        waitFor("Breeze's download", () -> page.getString(R.string.apply).equals(button(page)));
        // The download leaves exactly one recorded row for this type and id.
        assertEquals(1, DownloadUtils.queryDownloadList(page, "Slideshow", "9000000000201").size());

        // applied, it goes through the picker into the slideshow editor
        page.findViewById(R.id.theme_download_button).performClick();
        // Takes the activity that the second tap started, as recorded by the shadow.
        Intent picker = shadowOf(page).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is expected to receive mode 1002 and the name of the editor activity to open
        // after picking.
        assertEquals(1002, picker.getIntExtra("MiniMovieMode", 0));
        assertEquals("com.teltario.microfilm.preview.MicroMovieActivity", picker.getStringExtra("ActivityName"));
    }
}
