/*
 * Robolectric tests of MicroMovieActivity, the theme and slideshow editor, started on three
 * generated photos. setUp grants storage and contacts permissions, stores preference flags for the
 * permission notice and shuffle tutorials, and writes three blank PNGs of different shapes.
 * startTheme() launches mode 1001 with them and waitReady() pumps the main looper until
 * checkInitial() holds and slot 12 of getSaveInstanceState() is filled. Tests act through views,
 * adapters, onActivityResult or the controller's recreate and configurationChange, then read the
 * selected theme from slot 0, orders from mMicroMovieOrder, the music manager or drafts read with
 * ProjectConfig.
 */
package com.teltario.microfilm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.config.ProjectConfig;
import com.teltario.microfilm.engine.EncoderTest;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.roi.ImageEditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * The theme editor over three photos: its theme list and photo order, a chosen theme, the draft it
 * saves, the way back out, the music with the preview, the my-work page's Share and Edit through a
 * turn, and the results of the music, crop and picker screens. GL draws nothing here; the editor's
 * own logic runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroMovieActivityTest {
    /**
     * The application cast to the app's own class, so tests can read the media list it holds.
     */
    private MicroFilmImpl mApp;
    /**
     * Set by every start(); recreate() and turn() act on whichever editor was started last.
     */
    private ActivityController<MicroMovieActivity> mController;
    /**
     * Paths of the three photos in the order written; the draft test expects this exact list back.
     */
    private ArrayList<String> mPhotos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = (MicroFilmImpl) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        mApp.getSharedPreferences("Permission", 0).edit().putBoolean("HasShown", true).commit();
        // The tutorials stay away, so dialogs on screen are the editor's own.
        mApp.getSharedPreferences("preview-shareprefs", 0).edit()
                .putBoolean("preview-shuffle-tutorial-flag", false)
                .putBoolean("preview-shuffle-slideshow-tutorial-flag", false).commit();
        // Three shapes: 4:3 landscape, 3:4 portrait and 16:9 wide.
        int[][] sizes = { { 800, 600 }, { 600, 800 }, { 1600, 900 } };
        for (int i = 0; i < sizes.length; i++) {
            File file = new File(mApp.getExternalFilesDir(null), "photo" + i + ".png");
            // ImageIO writes real PNG files so the editor has actual images to decode; a new
            // BufferedImage is all black.
            ImageIO.write(new BufferedImage(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_RGB), "png", file);
            mPhotos.add(file.getPath());
        }
    }

    /**
     * Polled by waitFor; tests pass anonymous classes that check the editor's state.
     */
    private interface Condition {
        boolean met();
    }

    /** Runs the main looper while the editor's worker threads finish, until the condition holds. */
    private static void waitFor(Condition condition) throws InterruptedException {
        // Gives up after 20 s, polling every 20 ms; idle() runs before each check so work posted
        // to the main thread by worker threads is done first.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            Thread.sleep(20);
        }
        // Fails the test with a message instead of letting it hang.
        throw new AssertionError("editor not ready");
    }

    private MicroMovieActivity start(Intent intent) throws InterruptedException {
        mController = Robolectric.buildActivity(MicroMovieActivity.class, intent);
        // setup() only starts the activity; waitReady then waits for its background
        // initialisation.
        return waitReady(mController.setup().get());
    }

    private static MicroMovieActivity waitReady(final MicroMovieActivity activity) throws InterruptedException {
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // Slot 12 is a String that changes when another theme is chosen, as
                // aChosenThemeBecomesTheScript checks.
                return activity.checkInitial() && activity.getSaveInstanceState().get(12) != null;
            }
        });
        return activity;
    }

    private MicroMovieActivity startTheme() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroMovieActivity.class);
        // Mode 1001 gives the theme list; the slideshow test uses 1002.
        intent.putExtra("MiniMovieMode", 1001);
        intent.putStringArrayListExtra("FilePath", mPhotos);
        return start(intent);
    }

    private static long selectedId(MicroMovieActivity activity) {
        // Slot 0 of the saved state holds the selected theme id as a Long.
        return (Long) activity.getSaveInstanceState().get(0);
    }

    private static MicroMovieAdapter themeList(MicroMovieActivity activity) {
        // The grid's adapter: a ThemeAdapter in theme mode, a SlideAdapter in slideshow mode, both
        // MicroMovieAdapter.
        return (MicroMovieAdapter) ((GridView) activity.findViewById(R.id.asus_micromovie_theme_gridview)).getAdapter();
    }

    @Test
    public void threePhotosInThemeModeGetTheThemeListAndAnOrderOfThem() throws Exception {
        MicroMovieActivity activity = startTheme();

        // One media entry per photo.
        assertEquals(3, mApp.getMediaInfo().size());
        MicroMovieAdapter list = themeList(activity);
        assertTrue(list instanceof ThemeAdapter);
        // Get more, the mix theme, then the themes; the first theme is chosen.
        assertTrue(list.getCount() > MicroMovieAdapter.getStartPosition());
        // The theme at getStartPosition() is the one selected at launch.
        long themeId = activity.mScriptManager.getThemeID(MicroMovieAdapter.getStartPosition());
        assertEquals(themeId, selectedId(activity));
        ArrayList<ElementInfo> order = activity.mMicroMovieOrder.getOrderInfo(themeId);
        assertNotNull(order);
        // Elements with a negative InfoId are skipped; the rest must cover photo indexes 0, 1 and
        // 2.
        boolean[] shown = new boolean[3];
        for (ElementInfo element : order) {
            if (element.InfoId >= 0) {
                shown[element.InfoId] = true;
            }
        }
        assertTrue(shown[0] && shown[1] && shown[2]);
        assertNotNull(activity.mMicroMovieOrder.getImageEditorInfo(themeId));

        // The edit row holds the music, text, pro editor and clip-order entrances, no more.
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.asus_micromovie_editselector_music).getParent();
        // Only visible children are collected, in row order, so the comparison checks both which
        // entrances show and their order.
        ArrayList<Integer> buttons = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
                buttons.add(row.getChildAt(i).getId());
            }
        }
        assertEquals(Arrays.asList(R.id.asus_micromovie_editselector_music, R.id.asus_micromovie_editselector_subtitle,
                R.id.asus_micromovie_editselector_advance, R.id.asus_micromovie_editselector_order), buttons);
    }

    @Test
    public void theThemeMusicStartsWithThePreviewAndPausesAndResumesWithIt() throws Exception {
        final MediaPlayer[] player = new MediaPlayer[1];
        // Every data source reports 60000 ms with no preparation delay, and the create listener
        // keeps the last player made, which here carries the theme music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        MicroMovieActivity activity = startTheme();
        assertTrue(player[0].isPlaying());

        View playPause = activity.findViewById(R.id.micromovie_control_btn);
        // The same control button pauses and then resumes the music along with the preview.
        playPause.performClick();
        assertFalse(player[0].isPlaying());
        playPause.performClick();
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void aChosenThemeBecomesTheScript() throws Exception {
        MicroMovieActivity activity = startTheme();
        // The slot-12 string before the change, to compare with afterwards.
        String before = (String) activity.getSaveInstanceState().get(12);
        long other = activity.mScriptManager.getThemeID(MicroMovieAdapter.getStartPosition() + 1);

        // Selects the next theme and sends message 0; idle() runs what that message posts to the
        // main looper.
        themeList(activity).setSelectedID(other);
        themeList(activity).SendMSG(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(other, selectedId(activity));
        // The slot-12 string differs after the change and the new theme has an order of its own.
        assertNotEquals(before, activity.getSaveInstanceState().get(12));
        assertNotNull(activity.mMicroMovieOrder.getOrderInfo(other));
    }

    @Test
    public void theSavedDraftReadsBackWithItsPhotosThemeAndOrder() throws Exception {
        MicroMovieActivity activity = startTheme();
        long themeId = selectedId(activity);
        // Cloned so the expected order stays fixed whatever later happens to the live array.
        int[] order = activity.mMicroMovieOrder.getOrderList(themeId).clone();

        // A draft id above -1 means the draft was saved.
        int id = activity.saveMywork(false);
        assertTrue(id > -1);

        // ProjectConfig reads the draft into a map keyed by names such as FilePath, SelectThemeID
        // and OrderList_ followed by the theme id.
        HashMap<String, Object> draft = new ProjectConfig(activity, false).ReadProject(String.valueOf(id));
        assertEquals(mPhotos, draft.get("FilePath"));
        assertEquals(themeId, ((Long) draft.get("SelectThemeID")).longValue());
        int[] saved = (int[]) draft.get("OrderList_" + themeId);
        assertEquals(order.length, saved.length);
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], saved[i]);
        }

        // The draft opens again in the editor with the same theme.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroMovieActivity.class);
        // FromProject with MyWorkID opens the saved draft; no FilePath is sent, yet three media
        // entries come back from it.
        intent.putExtra("MiniMovieMode", 1001);
        intent.putExtra("FromProject", true);
        intent.putExtra("FromWhere", 0);
        intent.putExtra("MyWorkID", id);
        MicroMovieActivity reopened = start(intent);
        assertEquals(themeId, selectedId(reopened));
        assertEquals(3, mApp.getMediaInfo().size());
    }

    @Test
    public void backLeavesAtOnceUnlessTheDraftChangedThenAsksFirst() throws Exception {
        MicroMovieActivity activity = startTheme();
        // An untouched editor finishes at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MicroMovieActivity changed = startTheme();
        // Choosing another theme changes the draft, so back shows a dialog first and only its
        // positive button finishes the editor.
        long other = changed.mScriptManager.getThemeID(MicroMovieAdapter.getStartPosition() + 1);
        themeList(changed).setSelectedID(other);
        themeList(changed).SendMSG(0);
        shadowOf(Looper.getMainLooper()).idle();
        changed.onBackPressed();
        assertFalse(changed.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed.isFinishing());
    }

    @Test
    public void theProEditorOpenWhenTheScreenIsMadeAgainOpensAgain() throws Exception {
        MicroMovieActivity activity = startTheme();
        // The advance entrance opens the pro editor's action mode.
        activity.findViewById(R.id.asus_micromovie_editselector_advance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mAdvanceEditCallback.getIsInActionMode());

        // recreate() builds a new activity from saved state; the action mode must be back on the
        // new instance.
        mController.recreate();
        MicroMovieActivity recreated = waitReady(mController.get());
        assertTrue(recreated != activity);
        assertTrue(recreated.mAdvanceEditCallback.getIsInActionMode());
    }

    @Test
    public void theClipOrderTutorialOpenWhenTheScreenIsMadeAgainComesBackWithIt() throws Exception {
        // Turning this flag on makes the clip-order tutorial appear, here as a fragment tagged
        // tutorial.
        mApp.getSharedPreferences("order-shareprefs", 0).edit().putBoolean("order-tutorial-flag", true).commit();
        final MicroMovieActivity activity = startTheme();
        activity.findViewById(R.id.asus_micromovie_editselector_order).performClick();
        // The tutorial may appear only after worker threads finish, so the test waits for the
        // tagged fragment.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return activity.getFragmentManager().findFragmentByTag("tutorial") != null;
            }
        });

        mController.recreate();
        MicroMovieActivity recreated = waitReady(mController.get());
        assertTrue(recreated != activity);
        // The fragment manager restores the tagged fragment in the recreated activity.
        assertNotNull(recreated.getFragmentManager().findFragmentByTag("tutorial"));
    }

    /** Opens a saved theme work as the my-work card does, on its my-work page. */
    private MicroMovieActivity openFromMyWork() throws InterruptedException {
        // A first editor saves a draft to obtain an id, then a second editor opens on it;
        // mController now holds the second.
        int id = startTheme().saveMywork(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroMovieActivity.class);
        intent.putExtra("fb-messenger-picking-flag", false);
        // These extras, as the my-work card sends them, land on the my-work page, confirmed by its
        // action bar title.
        intent.putExtra("go-direct", 2);
        intent.putExtra("FromWhere", 0);
        intent.putExtra("FromProject", true);
        intent.putExtra("MiniMovieMode", 1001);
        intent.putExtra("MyWorkID", id);
        MicroMovieActivity page = start(intent);
        assertEquals(page.getString(R.string.mydraft_title), page.getActionBar().getTitle().toString());
        return page;
    }

    private MicroMovieActivity turn() throws InterruptedException {
        // The +land qualifier switches resources to landscape before configurationChange()
        // rebuilds the activity.
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        MicroMovieActivity turned = waitReady(mController.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, turned.getResources().getConfiguration().orientation);
        return turned;
    }

    @Test
    public void theMyWorkPagesShareButtonShowsTheSharePageWhichATurnKeeps() throws Exception {
        MicroMovieActivity page = openFromMyWork();
        page.getFragmentManager().findFragmentByTag("mywork_page").getView()
                .findViewById(R.id.share_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Share changes the action bar title to the share string.
        assertEquals(page.getString(R.string.share), page.getActionBar().getTitle().toString());

        // After the turn, the fragment container holds exactly one child and the share_page
        // fragment still carries the preview controls.
        MicroMovieActivity turned = turn();
        assertTrue(turned != page);
        // One page, holding the preview.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.micromovie_fragment_container)).getChildCount());
        View sharePage = turned.getFragmentManager().findFragmentByTag("share_page").getView();
        assertNotNull(sharePage.findViewById(R.id.micromovie_control_panel));
        assertEquals(turned.getString(R.string.share), turned.getActionBar().getTitle().toString());
    }

    @Test
    public void theEditorReachedFromTheMyWorkPageStaysThroughATurn() throws Exception {
        MicroMovieActivity page = openFromMyWork();
        page.getFragmentManager().findFragmentByTag("mywork_page").getView()
                .findViewById(R.id.edit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MicroMovieActivity turned = turn();
        // After Edit and a turn the container is empty and the title reads preview: the editor
        // stays up, not the my-work page.
        assertEquals(0, ((ViewGroup) turned.findViewById(R.id.micromovie_fragment_container)).getChildCount());
        assertEquals(turned.getString(R.string.preview), turned.getActionBar().getTitle().toString());
    }

    @Test
    public void picksFromTheMusicCropAndPickerScreensReachTheTheme() throws Exception {
        MicroMovieActivity activity = startTheme();
        long themeId = selectedId(activity);

        // A music result under request code 0 with the keys the music editor returns; the music
        // manager must then hold the path, start time and user-chosen flag for this theme.
        Intent music = new Intent();
        music.putExtra("filename", "/sdcard/Music/song.mp3");
        music.putExtra("themeid", themeId);
        music.putExtra("starttime", 1000);
        music.putExtra("endtime", 9000);
        music.putExtra("isuserselectmusic", true);
        activity.onActivityResult(0, Activity.RESULT_OK, music);
        assertEquals("/sdcard/Music/song.mp3", activity.mMusicManager.getMusicPath(themeId));
        assertEquals(1000, activity.mMusicManager.getMusicStartTime(themeId));
        assertTrue(activity.mMusicManager.IsUserSelectMusic(themeId));

        // Fetched before the result so the same object is checked afterwards; the crop result
        // under code 6 updates its entries at adapter index 0.
        ImageEditorInfo editor = activity.mMicroMovieOrder.getImageEditorInfo(themeId);
        Intent crop = new Intent();
        crop.putExtra("theme_id", themeId);
        crop.putExtra("adapter_index", 0);
        crop.putExtra("aim_x", 0.25f);
        crop.putExtra("aim_y", 0.75f);
        crop.putExtra("is_fit_selected", true);
        crop.putExtra("last_effect_ratio", new float[] { 16f, 9f });
        activity.onActivityResult(6, Activity.RESULT_OK, crop);
        assertEquals(0.25f, editor.mAimRatioX.get(0), 0f);
        assertTrue(editor.mIsFitBtnSelected.get(0));
        assertEquals(16f, editor.mEffectRatioW.get(0), 0f);

        // A picker result under code 2 keeps two photos, the third one first; the media list
        // shrinks to two in that order and no order element may point at index 2.
        Intent picked = new Intent();
        picked.putExtra("FilePath", new String[] { mPhotos.get(2), mPhotos.get(0) });
        activity.onActivityResult(2, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mApp.getMediaInfo().size());
        assertEquals(mPhotos.get(2), mApp.getMediaInfo().get(0).getPath());
        ArrayList<ElementInfo> order = activity.mMicroMovieOrder.getOrderInfo(themeId);
        for (ElementInfo element : order) {
            assertTrue(element.InfoId < 2);
        }
    }

    @Test
    @Config(shadows = EncoderTest.ShadowSurfaceInputCodec.class)
    public void stoppingTheSaveOfAnotherEditorLetsThisOnePlay() throws Exception {
        // Registers a pass-through AVC encoder that copies input to output, used with the shadow
        // codec from EncoderTest, so a movie save can start.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        final MicroMovieActivity first = startTheme();
        // Starts a save on the first editor; the latest dialog is then its progress.
        first.DoSaveMovie();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isSaving());
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroMovieActivity.class);
        intent.putExtra("MiniMovieMode", 1001);
        intent.putStringArrayListExtra("FilePath", mPhotos);
        // Built directly rather than through start(), so mController stays with the first editor;
        // with a save running, it has a stop-save dialog to show.
        MicroMovieActivity second = Robolectric.buildActivity(MicroMovieActivity.class, intent).setup().get();
        assertNotNull(second.mStopSaveDialog);
        // Confirming stops the other save: this editor becomes ready and is not saving, and the
        // first editor's progress closes.
        second.mStopSaveDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitReady(second);
        assertFalse(second.isSaving());
        // The first editor's save ends at once and takes its progress away.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return !progress.isShowing();
            }
        });
    }

    @Test
    public void aSlideshowTakesItsSpeedAndInstagramModeFromItsSettingDialogAndKeepsThemInTheDraft() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroMovieActivity.class);
        intent.putExtra("MiniMovieMode", 1002);
        intent.putStringArrayListExtra("FilePath", mPhotos);
        MicroMovieActivity activity = start(intent);
        assertEquals(1002, activity.getMode());
        assertTrue(themeList(activity) instanceof SlideAdapter);
        // The list picks a slide style; the one slideshow script plays it.
        long slideId = activity.mScriptManager.getScript(0).getThemeId();
        assertNotNull(activity.mMicroMovieOrder.getOrderInfo(slideId));

        // In the setting dialog the speed bar is set to 100 and the Instagram box checked; the
        // positive button applies both.
        activity.findViewById(R.id.asus_micromovie_editselector_slideshow_setting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.slideshow_speed_seekbar)).setProgress(100);
        ((CheckBox) dialog.findViewById(R.id.slideshow_instagram_checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A speed bar at 100 gives a slideshow speed of 1.5.
        assertEquals(1.5f, activity.getSlideshowSpeed(), 0.001f);
        assertTrue(activity.getIsSlideshowInstagram());
        // The order is made again for the new pace.
        assertNotNull(activity.mMicroMovieOrder.getOrderInfo(slideId));
        // Saving and reading back shows the draft keeps SlideSpeed and IsInstagram.
        HashMap<String, Object> draft = new ProjectConfig(activity, false)
                .ReadProject(String.valueOf(activity.saveMywork(false)));
        assertEquals(1.5f, (Float) draft.get("SlideSpeed"), 0.001f);
        assertEquals(Boolean.TRUE, draft.get("IsInstagram"));
    }
}
