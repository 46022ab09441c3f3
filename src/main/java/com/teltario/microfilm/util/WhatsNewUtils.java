/*
 * Static helpers for the what's-new screen: they turn plain text with line breaks into rendered
 * HTML and attach click handlers that open the media picker or the content center after a
 * network-permission check. The picker launch builds one intent with shared extras, then fills in
 * the target activity, selection limit and multi-select setting according to the mode.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.tab.TabMainActivity;

public class WhatsNewUtils {

    /**
     * Returns an empty string for null. The alternation turns both LF and CRLF into <br>; e.g.
     * "a\r\nb" becomes "a<br>b", while a lone CR is left as it is.
     */
    public static String replaceNewlinesWithBreaks(String html) {
        if (html == null) {
            return "";
        }

        return html.replaceAll("(?:\n|\r\n)", "<br>");
    }

    /**
     * Breaks are converted first because Html.fromHtml treats raw newlines as plain whitespace;
     * any other markup already in the text is rendered too.
     */
    public static void setHtmlText(TextView textView) {
        // Format text with HTML tags.
        if (textView != null) {
            Spanned str = Html.fromHtml(replaceNewlinesWithBreaks(textView.getText().toString()));
            textView.setText(str);
        }
    }

    /**
     * Always opens the picker in mode 1003, and only if the permission check with code 10 returns
     * true.
     */
    public static void setPickerOnClickListener(View view, final Activity activity){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MicroFilmImpl.checkCTANetworkPermission(activity, 10)) {
                    enterPickerActivity(1003, activity);
                }
            }
        });
    }

    /**
     * Modes 1001 and 1002 open MicroMovieActivity with single or multiple selection; 1003 opens
     * VideoShowActivity with the video-show limit; any other mode starts nothing. Each sends a
     * tracking event first, and any exception, including a failed cast of the application, is
     * printed and swallowed.
     */
    public static void enterPickerActivity(int mode, Activity activity) {
        try {
            Intent mIntent = new Intent();
            mIntent.setClass(activity, PickerActivity.class);
            mIntent.putExtra("AppName", activity.getResources().getString(R.string.micromovie_title));
            mIntent.putExtra("NextIntent", true);
            mIntent.putExtra("InActivity", true);
            mIntent.putExtra("ClassName", "com.teltario.microfilm");
            // Passes the picking flag held by TabMainActivity through to the picker.
            mIntent.putExtra("fb-messenger-picking-flag", TabMainActivity.mFBPicking);

            if (mode == 1001) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "MiniMovieType", "Movie Theme", null);
                mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity");
                mIntent.putExtra("MaxLimit", ((MicroFilmImpl)activity.getApplication()).mPickPhotosNumber);
                mIntent.putExtra("AllowMultiSelect", false);
                mIntent.putExtra("MiniMovieMode", 1001);
                activity.startActivity(mIntent);
            } else if (mode == 1002) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "MiniMovieType", "SlideShow", null);
                mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity");
                mIntent.putExtra("MaxLimit", ((MicroFilmImpl)activity.getApplication()).mPickPhotosNumber);
                mIntent.putExtra("AllowMultiSelect", true);
                mIntent.putExtra("MiniMovieMode", 1002);
                activity.startActivity(mIntent);
            } else if (mode == 1003) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "MiniMovieType", "Videoshow", null);
                mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.VideoShowActivity");
                mIntent.putExtra("MaxLimit", ((MicroFilmImpl)activity.getApplication()).mPickerPhotosNumberVideoshow);
                mIntent.putExtra("AllowMultiSelect", false);
                mIntent.putExtra("MiniMovieMode", 1003);
                mIntent.putExtra("Videoshow", true);
                activity.startActivity(mIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The tracking event is sent before the permission check, so it is counted even when the
     * content center is not opened; the type string selects the content page to show.
     */
    public static void setTreasureBoxOnClickListener(View view, final String ContentUtilsType, final Activity activity){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Whats News", "Treasure box", null);
                if (MicroFilmImpl.checkCTANetworkPermission(activity, 2, ContentUtilsType)) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(activity, ContentCenterActivity.class);
                    mIntent.putExtra(ContentCenterActivity.CONTENT_PAGE, ContentUtilsType);
                    activity.startActivity(mIntent);
                }

            }
        });
    }
}
