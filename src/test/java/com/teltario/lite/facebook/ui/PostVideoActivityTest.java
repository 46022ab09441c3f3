/*
 * Checks that PostVideoActivity fills its text box from the description extra. The publish menu
 * item then hands the edited text, the video path, the app name and the original description to
 * the OnPostCallback set through setLoginListener, and the activity finishes. Recorder and
 * postIntent are package-private statics, so PostPictureActivityTest uses them too.
 */
package com.teltario.lite.facebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video post screen publishes the edited text with the video, the app name and the description. */
@RunWith(RobolectricTestRunner.class)
public class PostVideoActivityTest {

    /** Records each post as "title|msg|dataPath|appName|description|action". */
    static class Recorder implements Request.OnPostCallback {
        /**
         * One entry per onPost call, in call order; the login callbacks record nothing.
         */
        final List<String> posts = new ArrayList<>();

        @Override
        public void onPost(String title, String msg, String dataPath, String appName, String description,
                int action, LoginListener loginListener) {
            // Joins every argument with "|" so one string comparison covers the whole call; a null
            // argument would show as "null".
            posts.add(title + "|" + msg + "|" + dataPath + "|" + appName + "|" + description + "|" + action);
        }

        @Override
        public void onLoginSuccess(int request) {
        }

        @Override
        public void onLoginFail(int error, int request, String desc) {
        }
    }

    /**
     * Builds an intent for the given screen with the shared app name, thumbnail and description.
     * Only the data path varies, and no message tag or action extra is set.
     */
    static Intent postIntent(Class<?> screen, String dataPath) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("com.light.facebook.action.data.app_name", "MicroFilm");
        i.putExtra("com.light.facebook.action.data.data_path", dataPath);
        i.putExtra("com.light.facebook.action.data.thumbnail_path", "/sdcard/trip.jpg");
        i.putExtra("com.light.facebook.action.data.description", "My trip");
        return i;
    }

    @Test
    public void publishHandsTheEditedTextAndTheVideoToThePostCallback() {
        Recorder recorder = new Recorder();
        PostVideoActivity.setLoginListener(recorder, null);
        PostVideoActivity activity = Robolectric.buildActivity(PostVideoActivity.class,
                postIntent(PostVideoActivity.class, "file:///sdcard/MicroFilm/trip.mp4")).setup().get();

        EditText text = (EditText) activity.findViewById(R.id.video_description);
        assertEquals("My trip", text.getText().toString());
        text.setText("Summer at the lake");
        shadowOf(activity).clickMenuItem(R.id.action_publish);

        assertEquals(Arrays.asList("|Summer at the lake|/sdcard/MicroFilm/trip.mp4|MicroFilm|My trip|1"),
                recorder.posts);
        assertTrue(activity.isFinishing());
    }
}
