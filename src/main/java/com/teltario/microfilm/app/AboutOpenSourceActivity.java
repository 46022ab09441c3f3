/*
 * Shows the attribution notice for bundled open-source code: a bold heading, then a body in which
 * two known addresses become tappable links. onCreate sets the layout and the Up arrow before
 * setTextType fills the views. Back and Up both finish the screen. The options-menu callbacks
 * return true without inflating any items.
 */
package com.teltario.microfilm.app;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltario.microfilm.R;

public class AboutOpenSourceActivity extends Activity {
    static String TAG = "AboutOpenSourceActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.asus_about_opensource_activity);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        setTextType();

    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "OnPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "OnDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * No menu resource is inflated here; returning true keeps the options menu enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled; any other id returns false.
        boolean bHandled = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                bHandled = true;
                break;
            default:
                break;
        }
        return bHandled;
    }

    private void setTextType() {
        TextView textview = null;
        textview = (TextView) findViewById(R.id.attribution_notice);
        String strMsg = getResources().getString(R.string.attribution_notice);
        // If the attribution_notice resource were empty, substring(0, -1) would throw.
        textview.setText(strMsg.substring(0, strMsg.length() - 1)); // drop the trailing character
        textview.setTypeface(null, Typeface.BOLD);

        textview = (TextView) findViewById(R.id.attribution_notice_content);
        strMsg = getResources().getString(R.string.attribution_notice_content);
        // Each replace swaps every plain occurrence of an address for an anchor showing the same
        // text. An address missing from the resource simply stays unlinked. The second replace
        // runs on the output of the first.
        strMsg = strMsg
                .replace(
                        "http://www.apache.org/licenses/LICENSE-2.0.html",
                        "<a href=http://www.apache.org/licenses/LICENSE-2.0.html>http://www.apache.org/licenses/LICENSE-2.0.html</a>");
        strMsg = strMsg
                .replace(
                        "http://code.google.com/p/ringdroid/",
                        "<a href=http://code.google.com/p/ringdroid/>http://code.google.com/p/ringdroid/</a>");
        // Html.fromHtml turns the anchors into link spans, and the LinkMovementMethod on the next
        // line makes them respond to taps.
        textview.setText(Html.fromHtml(strMsg));
        textview.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
