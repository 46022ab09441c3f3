/*
 * Drives CompleteAndShareActivity from its intent extras and checks the saved-to line, the play
 * button, the share grid and the promote grid. The first test registers one outside activity that
 * takes video sends, so the share grid holds that app's cell plus the generic share cell. Picking
 * the app's cell opens a notice dialog that must be accepted before the send starts. The second
 * test registers no store app and checks that the promote button falls back to a chooser whose
 * text carries the invite and the store page address for this package.
 */
package com.teltario.microfilm.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.teltario.microfilm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The old share screen: the new movie, where it was saved, and the apps to share it to. */
@RunWith(RobolectricTestRunner.class)
public class CompleteAndShareActivityTest {

    @Test
    public void theMoviePlaysAndGoesToTheChosenAppOnceTheNoticeIsAgreedTo() throws Exception {
        // One app on the device takes videos.
        ComponentName app = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is added before its filter, because addIntentFilterForActivity attaches the
        // filter to an existing entry.
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("video/*");
        packages.addIntentFilterForActivity(app, filter);

        Intent intent = new Intent()
                .putExtra("extra_image_uri", "file:///sdcard/Movies/MicroFilm/Life_01.mp4")
                .putExtra("extra_directory", "Movies/MicroFilm")
                .putExtra("extra_theme", "Life")
                .putExtra("extra_theme_en", "Life")
                .putExtra("extra_mode", 1001);
        ActivityController<CompleteAndShareActivity> controller =
                Robolectric.buildActivity(CompleteAndShareActivity.class, intent).setup();
        // Window focus is delivered after setup, in the order it would come on a device.
        controller.windowFocusChanged(true);
        CompleteAndShareActivity activity = controller.get();

        // The directory extra is shown in quotes after the save_to string, separated by a space.
        assertEquals(activity.getString(R.string.save_to) + " \"Movies/MicroFilm\"",
                ((TextView) activity.findViewById(R.id.save_to_directory)).getText().toString());

        activity.findViewById(R.id.play_ripple_area).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("file:///sdcard/Movies/MicroFilm/Life_01.mp4"), viewer.getData());
        // The title is the file name from the URI without its .mp4 extension: Life_01.
        assertEquals("Life_01", viewer.getStringExtra(Intent.EXTRA_TITLE));

        // The app's cell, then the generic "share via" cell.
        GridView share = (GridView) activity.findViewById(R.id.share_gridview);
        // Two cells: the registered app, then the generic share cell.
        assertEquals(2, share.getAdapter().getCount());
        share.performItemClick(null, 0, 0);
        // Choosing the app only opens the notice; the send starts only once its positive button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog button, so the send intent has
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        // The send is explicit, aimed at the chosen app's component rather than passed through a
        // chooser.
        assertEquals(app, sent.getComponent());

        // The generic cell at position 1 wraps the same ACTION_SEND in a chooser instead of naming
        // an app.
        share.performItemClick(null, 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void withoutAMarketTellingAFriendSharesTheInviteTextAndItsLink() {
        Intent intent = new Intent()
                .putExtra("extra_image_uri", "file:///sdcard/Movies/MicroFilm/Life_01.mp4")
                .putExtra("extra_directory", "Movies/MicroFilm")
                .putExtra("extra_mode", 1001);
        ActivityController<CompleteAndShareActivity> controller =
                Robolectric.buildActivity(CompleteAndShareActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        CompleteAndShareActivity activity = controller.get();

        GridView promote = (GridView) activity.findViewById(R.id.promote_gridview);
        // getView builds the first promote cell directly, so the test reaches its button without
        // depending on the grid's layout.
        promote.getAdapter().getView(0, null, promote).findViewById(R.id.promote_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The invite text is carried by the intent inside the chooser, not by the chooser itself.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Make movies from your photos with MicroFilm: "
                + "https://play.google.com/store/apps/details?id=com.teltario.microfilm", text);
    }
}
