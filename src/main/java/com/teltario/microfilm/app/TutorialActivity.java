/*
 * Runs a paged tutorial and keeps its pages, indicator dots and Prev/Next buttons in step.
 * initLayoutAndPager picks a layout for multi-window or normal mode. It then fills lists with four
 * inflated pages through handleIntent, loads the two indicator bitmaps, paints the indicators for
 * currentPagerPosition and binds the pages to the ViewPager. A page change from a swipe or a
 * button runs through onPageSelected into setCurrentPage and currentPagerPosition, and that
 * position is kept when the layout is rebuilt because multi-window mode toggles. Leaving by Skip
 * or Done finishes the activity with RESULT_OK.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.microfilm.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity implements View.OnClickListener{

    /**
     * Page views shown by the pager, in order; handleIntent clears and refills it, and the pager
     * count and the Done test in setCurrentPage both depend on its size.
     */
    private List<View> lists = new ArrayList<View>();
    private TutorialViewPagerAdapter adapter;
    private CheckBox dontShowCheckBox;
    private ViewPager viewPager;
    /**
     * Five indicator dots, of which handleIntent shows only the first four to match the four
     * pages.
     */
    private ImageView[] progressImages;
    /**
     * Index 0 holds the off indicator bitmap and index 1 the on one, as filled by
     * initProgressStates.
     */
    private Bitmap[] mProgressStates;
    private Button mPrevButton;
    private Button mNextButton;
    /**
     * When set, the first page hides Prev and Prev does not exit; handleIntent resets it to false.
     */
    private boolean bSDPermissionMode;
    /**
     * Page to show again after the layout is rebuilt; it is updated on each page selection.
     */
    private int currentPagerPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before setContentView in initLayoutAndPager, because window features cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initLayoutAndPager();
    }

    private void initLayoutAndPager(){
        // Multi-window mode exists only from API 24, so the version check guards the
        // isInMultiWindowMode call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()){
            setContentView(R.layout.tutorial_activity_multiwindow);
        } else{
            setContentView(R.layout.tutorial_activity);
        }
        mPrevButton = (Button) findViewById(R.id.previous);
        mPrevButton.setOnClickListener(this);
        mNextButton = (Button) findViewById(R.id.next);
        mNextButton.setOnClickListener(this);
        progressImages = new ImageView[5];
        progressImages[0] = (ImageView) findViewById(R.id.progress_image1);
        progressImages[1] = (ImageView) findViewById(R.id.progress_image2);
        progressImages[2] = (ImageView) findViewById(R.id.progress_image3);
        progressImages[3] = (ImageView) findViewById(R.id.progress_image4);
        progressImages[4] = (ImageView) findViewById(R.id.progress_image5);
        dontShowCheckBox = (CheckBox) findViewById(R.id.tutorial_activity_dont_show_checkbox);
        // Order matters: handleIntent needs progressImages found above, and setCurrentPage needs
        // both the filled lists for its last-page test and the bitmaps from initProgressStates.
        handleIntent(getIntent());
        initProgressStates();
        setCurrentPage(currentPagerPosition);
        // A new adapter is made on every call, so a rebuild after a multi-window change shows the
        // freshly inflated pages.
        adapter = new TutorialViewPagerAdapter(lists);
        viewPager = (ViewPager) findViewById(R.id.tutorial_viewpager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setCurrentPage(position);
                // Remembered so onMultiWindowModeChanged can return to this page after the
                // rebuild.
                currentPagerPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels){
                // While scrolling on the first two pages, fills the title view with the instant
                // title formatted with the micromovie title; the view is looked up from the
                // activity's content, which includes the pages attached to the pager.
                if(position == 0 || position == 1){
                    ((TextView)findViewById(R.id.view_pager_title_instant)).setText(getResources().getString(R.string.instant_title,
                            getResources().getString(R.string.micromovie_title)));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void handleIntent(Intent intent){
        bSDPermissionMode = false;
        if(lists.size() >= 0){
            lists.clear();
        }
        // Pages are chosen by mode and orientation; in multi-window mode an orientation that is
        // neither portrait nor landscape adds no pages, leaving the pager empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()){
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_2_multiwindow, null));
                lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_3_multiwindow, null));
                lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_4_multiwindow, null));
                lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_5_multiwindow, null));
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_2_multiwindow_land, null));
                lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_3_multiwindow_land, null));
                lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_4_multiwindow_land, null));
                lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_5_multiwindow_land, null));
            }
        } else {
            lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_2, null));
            lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_3, null));
            lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_4, null));
            lists.add(getLayoutInflater().inflate(R.layout.tutorial_viewpager_5, null));
        }
        // Four visible dots match the four pages added above; the fifth stays hidden.
        progressImages[0].setVisibility(View.VISIBLE);
        progressImages[1].setVisibility(View.VISIBLE);
        progressImages[2].setVisibility(View.VISIBLE);
        progressImages[3].setVisibility(View.VISIBLE);
        progressImages[4].setVisibility(View.GONE);
    }

    private void initProgressStates() {
        mProgressStates = new Bitmap[2];
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of the four used by ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        try {
            InputStream is_blue = getResources().openRawResource(R.drawable.asus_tutorial_indicator_off);
            mProgressStates[0] = BitmapFactory.decodeStream(is_blue, null, opt);
            is_blue.close();
            InputStream is_red = getResources().openRawResource(R.drawable.asus_tutorial_indicator_on);
            mProgressStates[1] = BitmapFactory.decodeStream(is_red, null, opt);
            is_red.close();
        } catch (Exception e) {
            // If a decode throws, the slot it was filling and any after it stay null.
            e.printStackTrace();
        }
    }

    /**
     * Lights the dot at pos and turns the others off, then relabels the buttons: with four pages,
     * pos 3 equals lists.size()-1 and Next becomes Done; pos 0 turns Prev into a text-only Skip,
     * and other pages give Prev a bare left arrow.
     */
    private void setCurrentPage(int pos) {
        if (progressImages != null) {
            int length = progressImages.length;
            for (int i = 0; i < length; i++) {
                progressImages[i].setImageBitmap(pos == i ? mProgressStates[1] : mProgressStates[0]);
            }
            if (pos == lists.size()-1) {
                mNextButton.setText(R.string.done);
                mNextButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.tutorial_button_done,0);
            } else {
                mNextButton.setText(getString(R.string.next));
                mNextButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.tutorial_button_right,0);
            }
            if(pos == 0) {
                mPrevButton.setText(getString(R.string.tutorial_skip));
                mPrevButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                if(bSDPermissionMode) {
                    mPrevButton.setVisibility(View.INVISIBLE);
                }
            } else {
                mPrevButton.setText(null);
                mPrevButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tutorial_button_left,0,0,0);
            }

        }
    }

    /**
     * Skip and Done both report RESULT_OK, so the caller gets the same result code either way.
     */
    private void exit() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.previous:
                // On the first page Prev acts as Skip and leaves the tutorial unless permission
                // mode is on.
                if(viewPager.getCurrentItem() == 0) {
                    if(!bSDPermissionMode) exit();
                } else {
                    int leftPos = viewPager.getCurrentItem() - 1;
                    viewPager.setCurrentItem(leftPos);
                }
                break;
            case R.id.next:
                // On the last page Next acts as Done and leaves; otherwise it steps one page
                // right, which fires onPageSelected and updates the buttons.
                if(viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                    exit();
                } else {
                    int rightPos = viewPager.getCurrentItem() + 1;
                    viewPager.setCurrentItem(rightPos);
                }
                break;
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Rebuilds the layout, pages and adapter for the new window mode, then returns the pager
        // to the page shown before the switch.
        initLayoutAndPager();
        viewPager.setCurrentItem(currentPagerPosition);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
    }
}
