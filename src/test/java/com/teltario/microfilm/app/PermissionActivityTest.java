/*
 * Checks that PermissionActivity stays open after setup. Its settings button must start the
 * app-details settings screen for the app's package with request code 52314. Once
 * WRITE_EXTERNAL_STORAGE is granted, a pause and resume must make it finish with RESULT_OK.
 */
package com.teltario.microfilm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.Settings;

import com.teltario.microfilm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The storage-permission screen sends the user to the app's settings and closes once storage is granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void opensTheAppSettingsAndClosesWithOkOnceStorageIsGranted() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.permission_setting_button).performClick();
        // The for-result variant also exposes the request code, which a plain started intent would
        // not carry.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.teltario.microfilm", settings.intent.getDataString());
        assertEquals(52314, settings.requestCode);

        // Granting through the application shadow changes what permission checks report to the
        // activity from now on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The finish is expected only after this pause and resume, so the grant is noticed when
        // the user comes back from settings.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
