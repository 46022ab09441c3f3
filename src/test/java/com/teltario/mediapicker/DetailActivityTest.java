/*
 * Opens DetailActivity on a PNG written to the app's files directory. It checks three things: the
 * TouchImageView ends up enabled with a loaded image; back returns RESULT_OK with the extras the
 * viewer was started with; a touch beside the fitted image finishes the viewer while one on the
 * image does not. photo and waitUntil are public statics that PickerActivityTest also uses to
 * create photos and to wait for asynchronous loading.
 */
package com.teltario.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.mediapicker.imageutil.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The picker's viewer: it shows the picked image and gives back what it was given. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Writes a blank width by height ARGB_8888 bitmap as a PNG under files/DCIM/Camera and returns
     * the file. PNG is lossless, so the quality value of 100 has no effect, and a file of the same
     * name is overwritten.
     */
    public static File photo(String name, int width, int height) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds, running pending main-looper tasks
     * each round so callbacks posted by background work are delivered. On timeout it returns
     * quietly, leaving the caller's assertions to fail.
     */
    public static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs anything posted after the condition first held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsThePickedImageAndReturnsTheKeysItRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // A 64 by 48 image, used as both thumbnail and full image.
        String path = photo("view.png", 64, 48).getAbsolutePath();

        Intent intent = new Intent(app, DetailActivity.class)
                .putExtra("THUMBNAIL_DATA", path)
                .putExtra("SOURCE_DATA", path)
                .putExtra("IS_IN_CANDIDATE", true);
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        DetailActivity activity = controller.get();
        TouchImageView image = (TouchImageView) activity.findViewById(R.id.image_view);

        // the thumbnail first, then the full image, after which zooming is on
        waitUntil(image::isEnabled);
        // Asserted again because waitUntil does not fail on timeout.
        assertTrue(image.isEnabled());
        assertTrue(image.getImageWidth() > 0);

        // Back is what sends the result, carrying THUMBNAIL_DATA, SOURCE_DATA and IS_IN_CANDIDATE
        // back.
        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(path, result.getStringExtra("THUMBNAIL_DATA"));
        assertEquals(path, result.getStringExtra("SOURCE_DATA"));
        assertTrue(result.getBooleanExtra("IS_IN_CANDIDATE", false));
    }

    @Test
    public void aTouchBesideTheFittedImageClosesTheViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // A 2:1 image, so once fitted to the width it leaves empty bands above and below.
        String path = photo("wide.png", 64, 32).getAbsolutePath();
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("THUMBNAIL_DATA", path).putExtra("SOURCE_DATA", path)).setup().get();
        TouchImageView image = (TouchImageView) activity.findViewById(R.id.image_view);
        waitUntil(image::isEnabled);

        // the image is fitted to the view's width and centred, with its sides kept in proportion
        assertEquals(image.getWidth(), image.getImageWidth(), 0.5f);
        // Worked case: for a view width W, the 64 by 32 image is drawn W wide and W times 32/64,
        // or W/2, high.
        assertEquals(image.getWidth() / 2f, image.getImageHeight(), 0.5f);

        // A tap at the centre of the view lands on the centred image and leaves the viewer open.
        touch(image, image.getWidth() / 2f, image.getHeight() / 2f);
        assertFalse(activity.isFinishing());
        // At y = 2 the tap falls in the band above the centred image, as long as the view is
        // taller than W/2 plus that margin; the viewer then finishes.
        touch(image, image.getWidth() / 2f, 2);
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a down and an up 10 ms apart at the same point, a tap with no movement.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
