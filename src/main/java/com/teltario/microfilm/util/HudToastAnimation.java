/*
 * Builds a toast from the hud_toast layout with a rating message naming the app title, starts an
 * endless pulse on its star image, and shows it centered for the long duration. The activity is
 * used only to inflate the view and get strings; a null one makes run do nothing.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.R;

/**
 * Posted after the store page was opened for a rating: shows, over the store, a heads-up toast
 * whose stars pulse and ask the user to tap five stars.
 */
public class HudToastAnimation implements Runnable {
    private static final int PULSE_MS = 400;

    private final Activity mActivity;

    public HudToastAnimation(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void run() {
        if (mActivity == null) {
            return;
        }
        View view = mActivity.getLayoutInflater().inflate(R.layout.hud_toast, null);
        ((TextView) view.findViewById(R.id.hud_toast_text)).setText(
                mActivity.getString(R.string.hud_toast_rate_message, mActivity.getString(R.string.micromovie_title)));
        ImageView stars = (ImageView) view.findViewById(R.id.hud_toast_image);

        // Scales from 1 to 1.2 about the image centre; with REVERSE and INFINITE the stars grow
        // over 400 ms, shrink over 400 ms, and repeat while the toast shows.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(PULSE_MS);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        stars.startAnimation(pulse);

        Toast toast = new Toast(mActivity.getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
