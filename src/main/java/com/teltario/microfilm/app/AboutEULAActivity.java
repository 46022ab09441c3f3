/*
 * Shows the EULA text with its heading in bold and one address in a section turned into a tappable
 * link. onCreate sets the layout and the Up arrow, then setTextType formats the two text views.
 * Back and Up both just finish the screen.
 */
package com.teltario.microfilm.app;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltario.microfilm.R;

public class AboutEULAActivity extends Activity {
    static String TAG = "AboutEULAActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.asus_about_eula_activity);

        // The Up arrow is configured only when the theme provides an action bar.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is consumed; other items return false.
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
        textview = (TextView) findViewById(R.id.about_eula_content);
        // With a null typeface, Android uses the default font family in the bold style.
        textview.setTypeface(null, Typeface.BOLD);
        textview = (TextView) findViewById(R.id.about_eula_content_1_1);
        String strMsg = getResources().getString(R.string.eula_content_1_1);
        // Every plain occurrence of the address text is wrapped in an anchor before Html.fromHtml
        // parses it. If the resource lacks that text, the section is shown without a link.
        strMsg = strMsg.replace("www.opensource.org/licenses",
                "<a href=http://opensource.org/licenses>www.opensource.org/licenses</a>");
        textview.setText(Html.fromHtml(strMsg));
        // LinkMovementMethod is what makes the anchor respond to taps; without it the link is
        // styled but does nothing.
        textview.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
