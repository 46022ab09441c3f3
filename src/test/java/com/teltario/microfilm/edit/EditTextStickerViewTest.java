/*
 * Checks that an EditTextStickerView built on a subtitle before the preview has a size keeps a
 * font size of 50 once updateView gives it a 640 by 360 size. The activity is only created, never
 * laid out, so the view starts without a measured preview.
 */
package com.teltario.microfilm.edit;

import static org.junit.Assert.assertEquals;

import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.UserSubtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The pro editor's text box over the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTextStickerViewTest {

    @Test
    public void aTextOpenedBeforeThePreviewHasItsSizeKeepsItsFontSize() {
        // Only create runs, so the activity is never resumed or laid out.
        MicroMovieActivity activity = Robolectric.buildActivity(MicroMovieActivity.class).create().get();
        UserSubtitle subtitle = new UserSubtitle();
        subtitle.mUserString.add("Hello");
        EditTextStickerView view = new EditTextStickerView(activity, null, subtitle, 0, 0);
        // Supplies the preview size after the view has been built, as happens when the text opens
        // before the preview is measured.
        view.updateView(640, 360);
        // The subtitle's font size is expected to be 50 after the size arrives.
        assertEquals(50, subtitle.mFontSize);
    }
}
