package com.teltario.microfilm.contentmanager.app;

import static com.teltario.microfilm.contentmanager.app.StoreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The detail page of a music against the stand-in CDN of stubs/cdn, where billing answers unpaid. */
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
    public void aPricedMusicStaysLockedWhileUnpaid() throws Exception {
        ContentInfo upbeat = StoreFixture.item("Music", "9000000000402");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicDetailActivity.class)
                .putExtra("content_info", upbeat);
        MusicDetailActivity page = Robolectric.buildActivity(MusicDetailActivity.class, intent)
                .setup().visible().get();
        assertEquals("Upbeat", ((TextView) page.findViewById(R.id.theme_name)).getText().toString());

        page.findViewById(R.id.theme_download_button).performClick();
        waitFor("the refusal", () -> ShadowToast.showedToast(page.getString(R.string.download_failed)));
        TextView button = (TextView) page.findViewById(R.id.theme_download_button_text);
        assertEquals(page.getString(R.string.download), button.getText().toString());
        assertFalse(DownloadUtils.isDwonloaded(page, "9000000000402"));
        assertFalse(new File(upbeat.getContentDataItem().getContentZip().getExtractFolder()).exists());
    }
}
