/*
 * Drives VideoShowActivity end to end under Robolectric on fake media: setUp registers a 20 s
 * camera clip and each built-in template clip with the shadow extractor, and gives the app storage
 * permission and free space. Tests open the editor through open, which runs the launch lifecycle
 * and then waitFor, a loop that alternates real 50 ms sleeps for the editor's own threads with 50
 * ms of main-looper time for its posted work. openPicked waits until the editor starts the
 * trimmer, and trim answers it and waits for the seek bar to turn on, so most tests begin from a
 * playing template. Every editor opened is torn down in tearDown.
 */
package com.teltario.microfilm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.VideoManager;
import com.teltario.microfilm.videotrimmer.TrimActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The video show editor on one picked video: opened as the picker forwards it, it lists the
 * templates, sends the video to the trimmer, takes the trim back, edits a downloaded show's text,
 * shares and saves; opened from my work it goes straight to the share or my-work page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoShowActivityTest {
    /**
     * Holds the camera clip and the copy of a downloaded show; the rule deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String mVideo;
    /**
     * Each controller open makes, so tearDown can end every editor a test opened, including the
     * second one in the save tests.
     */
    private final List<ActivityController<VideoShowActivity>> mOpened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Grants both storage permissions to the app so the editor's checks for them pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 000 free and available blocks; at the shadow's 4096-byte block size that is about
        // 390 MiB, above the 200 MiB a save needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        // a 20 s clip from the camera
        File video = tmp.newFile("VID_0001.mp4");
        // The extractor sees one 640×360 AVC track of 20 000 000 µs and the metadata retriever a
        // 20000 ms duration, so both agree on 20 s.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), videoFormat(20000000L), new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        mVideo = video.getPath();

        // the built-in templates' own clips, read from the apk by file descriptor and offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each template clip is registered under the same key the editor's descriptor-based read
        // produces, because the transform above names such a source by its start offset alone;
        // each gets a 5 s track.
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (String dir : new String[] {"VIde0-ShOW/sports", "VIde0-ShOW/nights"}) {
            for (String name : assets.list(dir)) {
                // Only the .mp4 entries are clips; other files in the folders are left alone.
                if (name.endsWith(".mp4")) {
                    AssetFileDescriptor fd = assets.openFd(dir + "/" + name);
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(fd.getFileDescriptor(),
                            fd.getStartOffset(), fd.getLength()), videoFormat(5000000L), new byte[16]);
                }
            }
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<VideoShowActivity> controller : mOpened) {
            // Runs each editor through the end of its lifecycle, then run(200) gives whatever that
            // posts 200 ms to finish.
            controller.pause().stop().destroy();
        }
        run(200);
    }

    private static MediaFormat videoFormat(long durationUs) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    /** Lets the editor's threads and posted work run for about ms milliseconds. */
    private static void run(long ms) {
        // A condition that never holds makes waitFor spend the whole time.
        waitFor(() -> false, ms);
    }

    /** Lets the editor's threads and posted work run until done holds, for at most ms milliseconds. */
    private static void waitFor(BooleanSupplier done, long ms) {
        // Checks done before each round and gives up after ms; each round sleeps 50 ms of real
        // time for background threads and then advances the main looper 50 ms. For ms = 200 that
        // is at most four rounds (t = 0, 50, 100, 150).
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt becomes unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens the editor and lets it set up until ready holds. */
    private VideoShowActivity open(Intent intent, Predicate<VideoShowActivity> ready) {
        ActivityController<VideoShowActivity> controller =
                Robolectric.buildActivity(VideoShowActivity.class, intent);
        mOpened.add(controller);
        // Runs the lifecycle through window focus as a launch would, then waits up to 20 s; if
        // ready never holds the method still returns and the test's own asserts fail.
        controller.create().start().resume().visible().windowFocusChanged(true);
        VideoShowActivity activity = controller.get();
        waitFor(() -> ready.test(activity), 20000);
        return activity;
    }

    /** Opens the editor as the picker does, until it has sent the video to the trimmer. */
    private VideoShowActivity openPicked(Intent intent) {
        // Peeks rather than takes the started intent, so trim and the tests can still take it.
        return open(intent, a -> shadowOf(a).peekNextStartedActivity() != null);
    }

    /** The intent the picker forwards after one video is picked for a video show. */
    private Intent fromPicker() {
        Intent intent = new Intent();
        intent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.preview.VideoShowActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("AppName", "MiniMovie");
        intent.putExtra("NextIntent", true);
        intent.putExtra("InActivity", true);
        intent.putExtra("ClassName", "com.teltario.microfilm");
        intent.putExtra("ActivityName", "com.teltario.microfilm.preview.VideoShowActivity");
        intent.putExtra("fb-messenger-picking-flag", false);
        intent.putExtra("AllowMultiSelect", false);
        // Mode 1003, Videoshow and the one-element FilePath array are the extras the later pick
        // request is checked to carry back.
        intent.putExtra("MiniMovieMode", 1003);
        intent.putExtra("Videoshow", true);
        intent.putExtra("FilePath", new String[] {mVideo});
        return intent;
    }

    /** The trimmer's answer: the clip from 1.5 s to 9.5 s, filled, without its sound. */
    private Intent trimmed() {
        Intent data = new Intent();
        data.putExtra("Trim_Video_Path", mVideo);
        data.putExtra("Trim_Scale_Type", 1);
        data.putExtra("Trim_Volume", 0f);
        // The start is a float with a fraction; the editor is checked to keep it as 1500 ms.
        data.putExtra("Trim_Start_Time", 1500.6f);
        data.putExtra("Trim_End_Time", 9500f);
        return data;
    }

    /** Opens the editor from the picker and answers the trimmer it opens. */
    private VideoShowActivity openTrimmed() {
        return trim(openPicked(fromPicker()));
    }

    /** Answers the trimmer the editor opened, until the template plays. */
    private VideoShowActivity trim(VideoShowActivity activity) {
        // Takes the trimmer intent openPicked left in place, so receiveResult can match it to its
        // request.
        Intent trim = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(trim, Activity.RESULT_OK, trimmed());
        SeekBar seekbar = activity.findViewById(R.id.micromovie_seekbar);
        // The seek bar is off until a template plays, so its turning on marks the end of setup.
        waitFor(seekbar::isEnabled, 20000);
        return activity;
    }

    private static void select(Activity activity, int itemId) {
        // Calls onOptionsItemSelected directly with the item from the shadow's options menu, then
        // idles the main looper so work it posts runs.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(Activity activity, int id) {
        // INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static AlertDialog lastAlert() {
        // The most recent alert dialog shown in the test, from any activity.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void thePickedVideoGoesToTheTrimmerBehindTheTemplateList() {
        VideoShowActivity activity = openPicked(fromPicker());

        // the templates (the built-in ones and the store tile) fill the list
        GridView templates = activity.findViewById(R.id.asus_micromovie_theme_gridview);
        // Only a lower bound is checked, so more templates do not break it.
        assertTrue(templates.getAdapter().getCount() >= 3);
        // the play controls wait for a template
        SeekBar seekbar = activity.findViewById(R.id.micromovie_seekbar);
        assertFalse(seekbar.isEnabled());
        // With no template playing, the total time reads zero.
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.micromovie_eclipsetime_total)).getText().toString());
        // and the editor stays hidden under the trim title while the trimmer opens on the video
        assertFalse(shown(activity, R.id.micromovie_main_frame_layout));
        assertEquals(activity.getString(R.string.trim_title), activity.getActionBar().getTitle().toString());
        ShadowActivity.IntentForResult trim = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrimActivity.class.getName(), trim.intent.getComponent().getClassName());
        // Request code 1 is the trimmer's; the pick request in the cancel test uses 2.
        assertEquals(1, trim.requestCode);
        assertEquals(mVideo, trim.intent.getStringExtra("Trim_Video_Path"));
    }

    @Test
    public void theTrimIsTakenAndTheTrimButtonOpensTheTrimmerOnIt() {
        VideoShowActivity activity = openTrimmed();

        VideoShow.UserVideoInfo info = activity.getUserVideoInfo().get(0);
        assertEquals(mVideo, info.path);
        assertEquals(1, info.scaleType);
        // The 1500.6 ms start from the trimmer is stored as whole milliseconds, 1500.
        assertEquals(1500, info.trimStartTimeMs);
        assertEquals(9500, info.trimEndTimeMs);
        assertEquals(0f, info.volume, 0f);
        // the preview shows and the template plays
        assertTrue(shown(activity, R.id.micromovie_main_frame_layout));
        assertEquals(activity.getString(R.string.preview), activity.getActionBar().getTitle().toString());
        assertTrue(((SeekBar) activity.findViewById(R.id.micromovie_seekbar)).isEnabled());

        // The trim button reopens the trimmer with the kept values, now sent as long times instead
        // of the floats the trimmer returned.
        activity.findViewById(R.id.asus_micromovie_editselector_trim).performClick();
        ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, again.requestCode);
        assertEquals(mVideo, again.intent.getStringExtra("Trim_Video_Path"));
        assertEquals(1, again.intent.getIntExtra("Trim_Scale_Type", -1));
        assertEquals(1500L, again.intent.getLongExtra("Trim_Start_Time", -1));
        assertEquals(9500L, again.intent.getLongExtra("Trim_End_Time", -1));
        assertEquals(0f, again.intent.getFloatExtra("Trim_Volume", -1), 0f);
    }

    @Test
    public void aDownloadedShowWithTextOpensItsTextEditorAndKeepsWhatIsTyped() throws Exception {
        // the stand-in CDN's Retro, taken in as the store takes a download: its unpacked folder
        // goes to the content loader
        File retro = tmp.newFolder("VideoRetro");
        // The served folder is read relative to the working directory the tests run in; its
        // entries are copied into the temporary folder.
        File served = new File("stubs/cdn/MiniMovie/VideoShow/videoshow-basic/9000000000302/VideoRetro");
        for (File f : served.listFiles()) {
            Files.copy(f.toPath(), new File(retro, f.getName()).toPath());
        }
        // The loader must accept the unpacked folder under the show's id before the editor can
        // apply it.
        assertTrue(new ContentLoader(Robolectric.buildActivity(Activity.class).get())
                .checkContent("9000000000302", retro.getPath(), 14, 1));
        // applied from the store, through the picker
        VideoShowActivity activity =
                trim(openPicked(fromPicker().putExtra("selected_id_from_inspiration", 9000000000302L)));

        View text = activity.findViewById(R.id.asus_micromovie_editselector_subtitle);
        // The text button is on because the applied show has text to edit.
        assertTrue(text.isEnabled());
        text.performClick();
        assertTrue(shown(activity, R.id.asus_micromovie_subtitle_layout));
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.asus_micromovie_subtitle_scrollview))
                .getChildAt(0);
        // In each row of the subtitle list the second child is the text line; the first row holds
        // the show's first line.
        TextView line = (TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        assertEquals("Good old days", line.getText().toString());

        // a second tap on the line opens the box to type in
        line.performClick();
        line.performClick();
        ((EditText) shadowOf(lastAlert()).getView()).setText("Kate at 30");
        // Confirming with the positive button writes the typed text back; the idle runs what the
        // click posts.
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Kate at 30", line.getText().toString());
        // The new text lands in three places: the visible line, the show's list of user lines at
        // index 0, and the show's texture at index 2.
        VideoShow retroShow = ((VideoManager) activity.mScriptManager).getVideoShow(9000000000302L);
        assertEquals("Kate at 30", retroShow.getUserCustomSubtitleList().get(0));
        assertEquals("Kate at 30", retroShow.getSrcTextureList().get(2).userCustomSubtitle);
    }

    @Test
    public void aDraftOpensOnTheSharePageOrOnItsMyWorkPage() {
        // the edit is kept as a draft from the share page
        VideoShowActivity editor = openTrimmed();
        select(editor, R.id.next_to_share);
        // Saving the draft from the share page turns its icon off.
        editor.findViewById(R.id.save_mywork_icon).performClick();
        assertFalse(editor.findViewById(R.id.save_mywork_icon).isEnabled());

        // my work opens it again, as its card does
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoShowActivity.class);
        intent.putExtra("fb-messenger-picking-flag", false);
        intent.putExtra("FromWhere", 0);
        intent.putExtra("FromProject", true);
        intent.putExtra("MiniMovieMode", 1003);
        // MyWorkID 1 is the draft saved above, the only one this test makes.
        intent.putExtra("MyWorkID", 1);
        intent.putExtra("MyWork_Name", "Match day");

        // go-direct 1 skips the editor's frame panel and opens straight on the share page, with
        // the work's name as the description.
        intent.putExtra("go-direct", 1);
        VideoShowActivity share = open(intent, a -> shown(a, R.id.asus_video_show_share_panel_root));
        assertTrue(shown(share, R.id.asus_video_show_share_panel_root));
        assertFalse(shown(share, R.id.asus_micromovie_frame_panel));
        assertEquals(share.getString(R.string.share), share.getActionBar().getTitle().toString());
        assertEquals("Match day", ((TextView) share.findViewById(R.id.description_edit)).getText().toString());

        // The same intent with go-direct 2 opens on the my-work page, which names the draft's
        // theme, Sports.
        intent.putExtra("go-direct", 2);
        VideoShowActivity myWork = open(intent, a -> shown(a, R.id.asus_video_show_draft_panel_root));
        assertTrue(shown(myWork, R.id.asus_video_show_draft_panel_root));
        assertFalse(shown(myWork, R.id.asus_micromovie_frame_panel));
        assertEquals(myWork.getString(R.string.mydraft_title), myWork.getActionBar().getTitle().toString());
        assertEquals(myWork.getString(R.string.video_show_sports),
                ((TextView) myWork.findViewById(R.id.mywork_theme)).getText().toString());
    }

    @Test
    public void backAsksBeforeDroppingTheEdit() {
        VideoShowActivity activity = openTrimmed();

        // Back only raises the exit alert; the editor is not finishing until its positive button
        // is pressed.
        activity.onBackPressed();
        AlertDialog dialog = lastAlert();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.exit), shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savingHandsTheEncoderTheMovieFileAndCancellingDropsIt() {
        VideoShowActivity activity = openTrimmed();
        select(activity, R.id.next_to_share);
        assertTrue(shown(activity, R.id.asus_video_show_share_panel_root));

        // a hidden file named after the template and the day, until the movie is done (the save
        // path is the app's, so an earlier test's file of that name goes first)
        String day = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date());
        // The leading dot hides the file; the name joins MiniMovie, the template name and the day
        // as yyMMdd.
        File movie = new File(MicroFilmImpl.mSavePath, ".MiniMovie_Sports_" + day + ".mp4");
        movie.delete();
        activity.findViewById(R.id.save_gallery_icon).performClick();
        // The save shows a progress dialog as the latest dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Waits up to 20 s for the encoder to create the file.
        waitFor(movie::exists, 20000);
        assertTrue(movie.exists());

        // back on the progress asks, and yes stops the encoder
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 30 s for the progress to close; by then the hidden file is removed.
        waitFor(() -> !progress.isShowing(), 30000);
        assertFalse(progress.isShowing());
        assertFalse(movie.exists());
    }

    @Test
    public void stoppingTheSaveOfAnotherEditorStopsItsEncoder() {
        VideoShowActivity first = openTrimmed();
        select(first, R.id.next_to_share);
        String day = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date());
        File movie = new File(MicroFilmImpl.mSavePath, ".MiniMovie_Sports_" + day + ".mp4");
        // Both the hidden working file and the visible finished name are cleared first, so neither
        // can come from an earlier test.
        File saved = new File(MicroFilmImpl.mSavePath, "MiniMovie_Sports_" + day + ".mp4");
        movie.delete();
        saved.delete();
        first.findViewById(R.id.save_gallery_icon).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(movie::exists, 20000);

        // A second editor opened while the first still saves asks to stop the other's transcoding.
        VideoShowActivity second = openPicked(fromPicker());
        assertEquals(second.getString(R.string.stop_another_transcoding), shadowOf(lastAlert()).getMessage().toString());
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes stops the first editor's save: the second editor is not saving, the first's progress
        // closes within 30 s, and neither file is left.
        assertFalse(second.isSaving());
        waitFor(() -> !progress.isShowing(), 30000);
        assertFalse(movie.exists());
        assertFalse(saved.exists());
    }

    @Test
    public void savingNeedsRoomAndAMessengerPickSavesWithoutTheSharePage() {
        // with less than 200 MiB free the movie is not made
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        VideoShowActivity activity = openTrimmed();
        select(activity, R.id.next_to_share);
        activity.findViewById(R.id.save_gallery_icon).performClick();
        assertEquals(activity.getString(R.string.not_compelete), shadowOf(lastAlert()).getTitle().toString());
        // The save stops at the alert, so the latest dialog is no progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // picking for Messenger, next makes the movie to send at once
        Intent intent = fromPicker().putExtra("fb-messenger-picking-flag", true);
        // With the Messenger flag set, next skips the share page and starts the save, shown by a
        // progress dialog.
        VideoShowActivity messenger = trim(openPicked(intent));
        select(messenger, R.id.next_to_share);
        assertFalse(shown(messenger, R.id.asus_video_show_share_panel_root));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    @Test
    public void aCancelledTrimReturnsToThePickerAndACancelledPickLeaves() {
        VideoShowActivity activity = openPicked(fromPicker());
        Intent trim = shadowOf(activity).getNextStartedActivity();

        // A cancelled trim sends the editor back to the picker with request code 2.
        shadowOf(activity).receiveResult(trim, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(2, pick.requestCode);
        assertFalse(pick.intent.getBooleanExtra("AllowMultiSelect", true));
        assertTrue(pick.intent.getBooleanExtra("Videoshow", false));
        assertEquals(1003, pick.intent.getIntExtra("MiniMovieMode", 0));
        // The picker gets the last video back as a string list, though the first intent carried it
        // as an array.
        assertEquals(mVideo, pick.intent.getStringArrayListExtra("FilePath").get(0));

        // another video picked goes to the trimmer
        Intent picked = new Intent().putExtra("FilePath", new String[] {mVideo});
        // A new pick answered with OK goes straight to the trimmer again, and the editor stays
        // open.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        ShadowActivity.IntentForResult trimAgain = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrimActivity.class.getName(), trimAgain.intent.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // and giving up in the picker before any trim leaves the editor
        shadowOf(activity).receiveResult(trimAgain.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the second trim reopens the picker, whose request is taken here.
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
