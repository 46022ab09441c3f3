/*
 * Builds AboutActivity and clicks the instant-movie row twice. After each click it checks the
 * checkbox and the enabled state of MiniBroadcastReceiver and NotifyBroadcast. After the first
 * click it also checks the saved preference. It then clicks the version row and looks through the
 * started activities for one naming AboutDetailActivity.
 */
package com.teltario.microfilm.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;

import com.teltario.microfilm.R;
import com.teltario.miniservice.MiniBroadcastReceiver;
import com.teltario.miniservice.NotifyBroadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen turns the instant movies on and off and leads to the version details. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void theInstantMovieRowTurnsBothReceiversOffAndOnAgain() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        PackageManager pm = about.getPackageManager();
        ComponentName scheduler = new ComponentName(about, MiniBroadcastReceiver.class);
        ComponentName notifier = new ComponentName(about, NotifyBroadcast.class);
        View row = about.findViewById(R.id.about_instant_minimovie);
        CheckBox box = (CheckBox) about.findViewById(R.id.about_instant_minimovie_checkbox);
        // The box starts checked, so the first click is the one that turns both receivers off.
        assertTrue(box.isChecked());

        row.performClick();
        assertFalse(box.isChecked());
        // Both receivers are disabled through the package manager, not only unticked on screen.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(scheduler));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(notifier));
        // The read defaults to true, so false here proves the off state was written, not merely
        // absent.
        assertFalse(about.getSharedPreferences("MiniPreference", 0).getBoolean("checkbox_state", true));

        row.performClick();
        // The second click restores the checkbox and re-enables both receivers.
        assertTrue(box.isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(scheduler));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(notifier));

        about.findViewById(R.id.about_version).performClick();
        Intent details = shadowOf(about).getNextStartedActivity();
        // Started intents without a component are skipped until one names an explicit class.
        while (details.getComponent() == null) {
            details = shadowOf(about).getNextStartedActivity();
        }
        assertEquals(AboutDetailActivity.class.getName(), details.getComponent().getClassName());
    }
}
