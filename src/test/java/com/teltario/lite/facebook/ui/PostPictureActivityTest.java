/*
 * Checks that PostPictureActivity fills its caption from the description extra. When published, it
 * passes the edited caption and the picture path to the static post callback with action 2, then
 * finishes. It reuses PostVideoActivityTest's Recorder and postIntent.
 */
package com.teltario.lite.facebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.teltario.lite.facebook.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The picture post screen publishes the edited caption with the picture as action 2. */
@RunWith(RobolectricTestRunner.class)
public class PostPictureActivityTest {

    @Test
    public void publishHandsTheCaptionAndThePictureToThePostCallback() {
        PostVideoActivityTest.Recorder recorder = new PostVideoActivityTest.Recorder();
        PostPictureActivity.setLoginListener(recorder, null);
        PostPictureActivity activity = Robolectric.buildActivity(PostPictureActivity.class,
                PostVideoActivityTest.postIntent(PostPictureActivity.class, "file:///sdcard/DCIM/lake.jpg"))
                .setup().get();

        EditText text = (EditText) activity.findViewById(R.id.picture_description);
        assertEquals("My trip", text.getText().toString());
        text.setText("The lake");
        shadowOf(activity).clickMenuItem(R.id.action_publish);

        assertEquals(Arrays.asList("|The lake|/sdcard/DCIM/lake.jpg|MicroFilm|My trip|2"), recorder.posts);
        assertTrue(activity.isFinishing());
    }
}
