/*
 * Opens MusicDetailActivity on a music item fetched from the CDN through StoreFixture.item. It
 * taps the download button, waits until the button text reads downloaded, then checks that the
 * button has been disabled. The fixture is started before the test and stopped after it, so the
 * vendor, the country code and the CDN properties do not carry over to other tests.
 */
package com.teltario.microfilm.contentmanager.app;

import static com.teltario.microfilm.contentmanager.app.StoreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.data.ContentInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail page of a music against the stand-in CDN of stubs/cdn. */
@RunWith(RobolectricTestRunner.class)
public class MusicDetailActivityTest {

    private final StoreFixture mStore = new StoreFixture();

    @Before
    public void startCdn() throws Exception {
        mStore.start();
    }

    @After
    public void stopCdn() throws Exception {
        mStore.stop();
    }

    @Test
    public void aDownloadedMusicShowsDownloadedAndIsNotAppliedHere() throws Exception {
        // The item is fetched through the vendor's list, so the intent carries the same parcelled
        // object the store would hand to a detail page.
        ContentInfo calm = StoreFixture.item("Music", "9000000000401");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicDetailActivity.class)
                .putExtra("content_info", calm);
        MusicDetailActivity page = Robolectric.buildActivity(MusicDetailActivity.class, intent)
                .setup().visible().get();
        assertEquals("Calm", ((TextView) page.findViewById(R.id.theme_name)).getText().toString());

        page.findViewById(R.id.theme_download_button).performClick();
        TextView button = (TextView) page.findViewById(R.id.theme_download_button_text);
        // Polls for up to 20 seconds, idling the main looper between checks so the download's
        // callbacks can reach the button.
        waitFor("Calm's download", () -> page.getString(R.string.downloaded).equals(button.getText().toString()));
        // Once downloaded, a music item is not applied from this page: the button is disabled
        // instead of offering apply.
        assertFalse(page.findViewById(R.id.theme_download_button).isEnabled());
    }
}
