/*
 * Supplies the notification icon resource ids that the push broadcast receiver base class asks
 * for.
 */
package com.teltario.microfilm.util;

import android.os.Build;

import com.teltario.microfilm.R;
import com.teltario.push.receiver.zParsePushBroadcastReceiver;

public class PushReceiver extends zParsePushBroadcastReceiver {

    @Override
    public int getSmallIcon() {
        // Below Lollipop the app icon also serves as the small icon; from Lollipop on, a separate
        // drawable is used.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                R.mipmap.app_icon_release : R.drawable.white_launcher_icon);
    }

    @Override
    public int getLargeIcon() {
        return R.mipmap.app_icon_release;
    }

}
