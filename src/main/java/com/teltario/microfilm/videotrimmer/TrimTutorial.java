/*
 * Shows a full-screen, semi-transparent tutorial dialog with three described sections and an OK
 * button, sizing margins and text widths from the screen's pixel size. newInstance hands out one
 * shared instance and opens the SharedPreferences file only when it creates that instance.
 * Pressing OK dismisses the dialog and writes "need_to_show_tutorial" as true to that file. Once
 * the view has been created, show does nothing more on that instance.
 */
package com.teltario.microfilm.videotrimmer;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;

public class TrimTutorial extends DialogFragment {
    /**
     * Set in onCreateView and not cleared by any code here.
     */
    private boolean mIsShowing = false;
    private static TrimTutorial sTrimTutorial;
    private static SharedPreferences sTrimPreference;

    public TrimTutorial() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsShowing = true;
        /* turn off title*/
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().requestWindowFeature(STYLE_NO_FRAME);

        /* make semi-transparent background */
        ColorDrawable mColorDrawable = new ColorDrawable(Color.BLACK);
        // An alpha of 180 out of 255 makes the black background about 71% opaque.
        int mAlphaNumber = 180;
        mColorDrawable.setAlpha(mAlphaNumber);
        getDialog().getWindow().setBackgroundDrawable(mColorDrawable);
        View v = inflater.inflate(R.layout.trim_toturial_view, container, false);

        WindowManager mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        int width = mDisplayMetrics.widthPixels;
        int height = mDisplayMetrics.heightPixels;
        // Margins are 6% of the screen height and text widths 60% of its width, e.g. a 1080x1920
        // screen gives 115 px margins and 648 px wide text.
        float TUTOTIAL_LAYOUT_MARGIN = 0.06f;
        float TUTOTIAL_LAYOUT_WIDTH_FACTOR = 0.6f;

        // setup layout 1
        LinearLayout mTutorialLayout1 = (LinearLayout) v.findViewById(R.id.trim_tutorial_layout_1);
        LinearLayout.LayoutParams mLayoutParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParam1.setMargins(0, (int) (height * TUTOTIAL_LAYOUT_MARGIN), 0, 0);
        mTutorialLayout1.setLayoutParams(mLayoutParam1);

        // setup description 1
        TextView descriptionTextView1 = (TextView) v.findViewById(R.id.trim_description1_text_view);
        String maxSec = "60";
        // The limit is formatted into the string resource as text.
        descriptionTextView1.setText(String.format(getResources().getString(R.string.trim_tutorial_content1), maxSec));
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams((int) (width * TUTOTIAL_LAYOUT_WIDTH_FACTOR),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionTextView1.setLayoutParams(descriptionParams);

        // setup layout 2
        LinearLayout mTutorialLayout2 = (LinearLayout) v.findViewById(R.id.trim_tutorial_layout_2);
        LinearLayout.LayoutParams mLayoutParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParam2.setMargins(0, (int) (height * TUTOTIAL_LAYOUT_MARGIN), 0, 0);
        mTutorialLayout2.setLayoutParams(mLayoutParam2);

        // setup description 2
        TextView mTextView2 = (TextView) v.findViewById(R.id.trim_description2_text_view);
        LinearLayout.LayoutParams descriptionParams2 = new LinearLayout.LayoutParams(
                (int) (width * TUTOTIAL_LAYOUT_WIDTH_FACTOR),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mTextView2.setLayoutParams(descriptionParams2);

        // setup layout 3
        LinearLayout mTutorialLayout3 = (LinearLayout) v.findViewById(R.id.trim_tutorial_layout_3);
        LinearLayout.LayoutParams mLayoutParam3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParam3.setMargins(0, (int) (height * TUTOTIAL_LAYOUT_MARGIN), 0, 0);
        mTutorialLayout3.setLayoutParams(mLayoutParam3);

        // setup description 3
        TextView mTextView3 = (TextView) v.findViewById(R.id.trim_description3_text_view);
        LinearLayout.LayoutParams descriptionParams3 = new LinearLayout.LayoutParams(
                (int) (width * TUTOTIAL_LAYOUT_WIDTH_FACTOR),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mTextView3.setLayoutParams(descriptionParams3);

        // setup ok button
        Button okButton = (Button) v.findViewById(R.id.trim_tutorial_ok_btn);
        // The layout may lack the button, in which case the dialog has no OK action.
        if (okButton != null) {
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(0, (int) (height * TUTOTIAL_LAYOUT_MARGIN), 0, 0);
            okButton.setLayoutParams(buttonParams);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // sTrimPreference is set by newInstance, so the click relies on the dialog
                    // having been obtained from there.
                    sTrimPreference.edit().putBoolean("need_to_show_tutorial", true).apply();
                }
            });
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to the whole screen; this has to run in onStart, once the
        // window exists.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The IllegalStateException is caught because FragmentManager throws it when a commit
        // comes after the activity's state has been saved.
        if (!mIsShowing) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The context is used only on the first call; later calls return the same instance and ignore
     * it.
     */
    public static TrimTutorial newInstance(Context context) {
        if (sTrimTutorial == null) {
            sTrimTutorial = new TrimTutorial();
            sTrimPreference = context.getSharedPreferences("TrimPreference", Context.MODE_PRIVATE);
        }
        return sTrimTutorial;
    }
}
