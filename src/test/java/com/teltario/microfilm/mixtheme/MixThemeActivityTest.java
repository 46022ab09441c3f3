/*
 * Opens the theme editor, MicroMovieActivity, over three generated photos, selects the mix theme
 * by id, and records the request it starts for MixThemeActivity. Each test builds the mix editor
 * from that recorded intent, works it, and feeds its result back through returnResult. waitFor
 * alternates idling the main looper with real sleeps, because loading finishes on worker threads
 * that post back to it. The first test checks the grid rows and the mix order after Done; the
 * second checks that going back cancels and the mix is unchanged.
 */
package com.teltario.microfilm.mixtheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.MicroMovieAdapter;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.Theme.MuxTheme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The mix theme editor as the theme editor opens it on its mix theme: the built-in themes listed,
 * a mix chosen in its own order and handed back, or cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class MixThemeActivityTest {
    /**
     * Id under which the script manager holds the mix theme, and which the theme grid selects.
     */
    private static final long MIX_THEME_ID = 9999999999999L;

    /**
     * Kept so returnResult can pause and resume the editor around delivering the result.
     */
    private ActivityController<MicroMovieActivity> mEditorController;
    private MicroMovieActivity mEditor;
    /**
     * The request the editor started for the mix editor; its intent starts MixThemeActivity and is
     * matched again when the result is delivered.
     */
    private ShadowActivity.IntentForResult mRequest;

    private interface Condition {
        boolean met();
    }

    /** Runs the main looper while the worker threads and picture loaders finish. */
    private static void waitFor(Condition condition) throws InterruptedException {
        // Gives up after 20 s of real time: each round advances the main looper by 20 ms, tests
        // the condition, then sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.met()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not ready");
    }

    private MicroMovieAdapter themeList() {
        // Cast to the app's adapter to reach its selection and message calls; it is null until the
        // grid has an adapter.
        return (MicroMovieAdapter) ((GridView) mEditor.findViewById(R.id.asus_micromovie_theme_gridview)).getAdapter();
    }

    private MuxTheme mix() {
        return (MuxTheme) mEditor.mScriptManager.getScript(MIX_THEME_ID);
    }

    private static ArrayList<Long> ids(ArrayList<Script> scripts) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Script script : scripts) {
            ids.add(script.getThemeId());
        }
        return ids;
    }

    /**
     * The theme editor over three photos plays its mix theme; tapping the mix theme again opens
     * the mix editor.
     */
    @Before
    public void openTheMixEditorFromTheThemeEditor() throws Exception {
        MicroFilmImpl app = (MicroFilmImpl) RuntimeEnvironment.getApplication();
        // Reports storage as mounted and grants both storage permissions before the editor starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // commit() writes synchronously, so both stored flags are in place before the activity is
        // built.
        app.getSharedPreferences("Permission", 0).edit().putBoolean("HasShown", true).commit();
        app.getSharedPreferences("preview-shareprefs", 0).edit()
                .putBoolean("preview-shuffle-tutorial-flag", false).commit();
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = new File(app.getExternalFilesDir(null), "photo" + i + ".png");
            ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", file);
            photos.add(file.getPath());
        }
        Intent intent = new Intent(app, MicroMovieActivity.class);
        // The photo paths go in under FilePath together with the mode extra.
        intent.putExtra("MiniMovieMode", 1001);
        intent.putStringArrayListExtra("FilePath", photos);
        // setup() runs the activity through create, start, post-create, resume and visible.
        mEditorController = Robolectric.buildActivity(MicroMovieActivity.class, intent).setup();
        mEditor = mEditorController.get();
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // Ready once checkInitial holds, the grid has an adapter and some theme id other
                // than -1 is selected.
                return mEditor.checkInitial() && themeList() != null && themeList().getSelectedID() != -1;
            }
        });

        // The wait that follows ends once the mix has at least one theme id.
        themeList().setSelectedID(MIX_THEME_ID);
        themeList().SendMSG(0);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return mix().getThemeIDList().size() > 0;
            }
        });
        themeList().SendMSG(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Only a started request is recorded, so the mix editor is checked by request code 8 and
        // by the class its intent names.
        mRequest = shadowOf(mEditor).getNextStartedActivityForResult();
        assertEquals(8, mRequest.requestCode);
        assertEquals(MixThemeActivity.class.getName(), mRequest.intent.getComponent().getClassName());
    }

    private MixThemeActivity startMixEditor() throws InterruptedException {
        // Built from the recorded intent and fully set up, then waited on until the progress view
        // is gone.
        final MixThemeActivity activity = Robolectric.buildActivity(MixThemeActivity.class, mRequest.intent).setup().get();
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return activity.findViewById(R.id.mix_theme_progress).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    /** Hands the editor's result to the theme editor as it comes back to the front. */
    private void returnResult(MixThemeActivity activity) throws InterruptedException {
        // Pausing before the result and resuming after it repeats the order Android uses, where
        // onActivityResult comes before onResume; the 100 ms idle lets the posted work run.
        mEditorController.pause();
        shadowOf(mEditor).receiveResult(mRequest.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        mEditorController.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void theThemesChosenInTheEditorPlayAsTheMixInTheirOrder() throws Exception {
        MixThemeActivity activity = startMixEditor();
        GridView grid = (GridView) activity.findViewById(R.id.mix_theme_gridview);

        // The five built-in themes, each with its picture, name and the photos it takes.
        assertEquals(5, grid.getAdapter().getCount());
        // The grid lists the activity's resource themes in reverse: row i shows entry length - 1 -
        // i, so row 0 is entry 4.
        long[] rows = new long[5];
        for (int i = 0; i < rows.length; i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            rows[i] = activity.mResourceThemeData.valueAt(rows.length - 1 - i).theme_id;
            Script theme = mEditor.mScriptManager.getScript(rows[i]);
            assertNotNull(((ImageView) row.findViewById(R.id.mix_theme_resource_image)).getDrawable());
            assertEquals(theme.getThemeName(false),
                    ((TextView) row.findViewById(R.id.mix_theme_resource_name)).getText().toString());
            assertEquals(String.valueOf(theme.getItemCount()),
                    ((TextView) row.findViewById(R.id.mix_theme_resource_photo_count)).getText().toString());
        }

        // The mix in its own order, one theme twice; the first tap on the mix takes it out again.
        for (int position : new int[] { 4, 2, 0, 2 }) {
            // Taps rows 4, 2, 0, 2 give four chosen items; removing the first leaves rows[2],
            // rows[0], rows[2], so row 2 shows a count of 2.
            grid.performItemClick(null, position, 0);
        }
        LinearLayout mixList = (LinearLayout) activity.findViewById(R.id.mix_theme_selected_list);
        assertEquals(4, mixList.getChildCount());
        mixList.getChildAt(0).performClick();
        View twice = grid.getAdapter().getView(2, null, grid);
        assertEquals("2", ((TextView) twice.findViewById(R.id.mix_theme_resource_select_count)).getText().toString());
        assertEquals(View.VISIBLE, twice.findViewById(R.id.mix_theme_resource_select).getVisibility());

        // Done finishes the editor with RESULT_OK.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_done));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        returnResult(activity);
        final ArrayList<Long> chosen = new ArrayList<>(Arrays.asList(rows[2], rows[0], rows[2]));
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // Compares the ids of the mix's script list, which the editor fills once the
                // result is back.
                return chosen.equals(ids(mix().GetThemeScriptListList()));
            }
        });
        // After the result the theme grid still selects the mix.
        assertEquals(MIX_THEME_ID, themeList().getSelectedID());
        assertEquals(chosen, mix().getThemeIDList());
    }

    @Test
    public void cancelLeavesTheMixAsItWas() throws Exception {
        ArrayList<Long> before = mix().getThemeIDList();
        MixThemeActivity activity = startMixEditor();
        GridView grid = (GridView) activity.findViewById(R.id.mix_theme_gridview);
        // One row is tapped, so there is a choice to throw away.
        grid.performItemClick(null, 1, 0);

        // Back finishes the editor with RESULT_CANCELED; the editor's mix ids and selection are
        // then compared with what they were before.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        returnResult(activity);
        assertEquals(before, mix().getThemeIDList());
        assertEquals(MIX_THEME_ID, themeList().getSelectedID());
    }
}
