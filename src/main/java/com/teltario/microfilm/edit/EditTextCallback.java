/*
 * Runs the subtitle-editing action mode of the preview screen. It gathers editable text entries
 * and their play positions, either from a script's effects or from a video show's subtitle
 * textures. It then builds a scrolling list of tappable rows, plus an optional creation-date row,
 * and seeks the preview to the moment each entry appears. A first tap on a row focuses it, and a
 * second tap on the same row opens an editor. setLiteral or setVideoShowSubtitle must run before
 * the action mode is created, because they fill the entry lists and snapshot the strings and date
 * that writeBackUpStrings later restores. Destroying the action mode clears focus, closes dialogs
 * and drops the built views.
 */
package com.teltario.microfilm.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.engine.texture.TextTexture;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.preview.ControlPanel;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.script.Literal;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.SourceTexture;
import com.teltario.microfilm.script.video.VideoShow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * One instance serves as the action-mode callback for the edit menu and as the listener for the
 * date picker it opens, so both share the focus, calendar and script state below.
 */
public class EditTextCallback implements ActionMode.Callback,DatePickerDialog.OnDateSetListener {
    private final String TAG = "EditTextCallback";
    /**
     * Editable entries. Index i here, in mString_BackUp and in mShowTime always refers to the same
     * entry, and row tags {i, j} point back into this list.
     */
    private ArrayList<Literal> mLiteral = new ArrayList<Literal>();
    /**
     * Per-entry copies of the user strings, taken outside action mode. writeBackUpStrings uses
     * them to undo edits made during the session.
     */
    private ArrayList<ArrayList<String>> mString_BackUp = new ArrayList<ArrayList<String>>();
    /**
     * Preview position for each entry, passed to drawScreenByTime when that entry's row is tapped
     * or edited.
     */
    private ArrayList<Integer> mShowTime = new ArrayList<Integer>();
    /**
     * -1 until a script has been loaded. It holds the script's slogan date at snapshot time.
     */
    private long mCreateDateBackUp = -1;
    /**
     * Preview position of the last slogan effect seen. It stays -1 if the script has none, and the
     * date row seeks here.
     */
    private int mCreateDateShowTime = -1;
    private PreviewContext mActivity;
    private ControlPanel mControlPanel;
    private ScrollView mScrollView;
    private LinearLayout mEditTextLayout;
    /**
     * Set when the action mode is created. onDestroyActionMode reports the elapsed milliseconds.
     */
    private long ShowEditTextTime = 0;
    private TextView mEditDate;
    private Calendar mCalendar;
    private AlertDialog mAlertDialog;
    private Script mScript;
    /**
     * Focus as {entry index, line index, date flag}. A focused text line is {i, j, -1}, the
     * focused date row is {-1, -1, 0}, and nothing focused is all -1. InitialView reads it to
     * restore highlights after a rebuild.
     */
    private int[] mFocus = {-1, -1, -1};
    /**
     * While true, reloading a script keeps the existing backups, so the snapshot taken before
     * editing stays the one that gets restored.
     */
    private boolean isInActionMode = false;
    /**
     * Set as soon as an edit dialog or the date picker opens, even if it is then cancelled. The
     * Cancel menu item then asks through showSaveExitDialog instead of closing at once.
     */
    private boolean isChange = false;
    /**
     * Decides whether InitialView adds the creation-date section. setLiteral derives it from
     * slogan types, and video shows always turn it off.
     */
    private boolean mShowSloganDate = true;
    /**
     * Event category for the tracker calls, switched for the video show screen.
     */
    private String mGaCategory = "Button Press";
    private DatePickerDialog datePickerDialog;

    public EditTextCallback(PreviewContext activity) {
        mActivity = activity;
        mCalendar = Calendar.getInstance();

        // Only the video show screen gets its own category. Every other PreviewContext keeps the
        // default.
        if(mActivity instanceof VideoShowActivity) {
            mGaCategory = "Button Press-Videoshow";
        }
    }

    /**
     * Walks every effect in order and adds the sleep times of earlier effects, so each position is
     * absolute. For example, with sleep times 3000 and 2000 and an entry at effect 2 with offset
     * 500, the stored position is 5500.
     */
    public void setLiteral(Script script){
        mLiteral.clear();
        mShowTime.clear();
        mScript = script;

        boolean mHaveSlogan = false;
        int mTime = 0;
        for(int i = 0; i < mScript.geteffectsize(); i++){
            Literal nLiteral = mScript.getEffectLiteral(i);
            // Skips entries that are missing, not editable, or user-defined.
            if (nLiteral != null && nLiteral.mCanEdit && !nLiteral.mIsUserDefine) {
                // An entry that is already listed is skipped, so it keeps the position of the
                // first effect that produced it.
                if(!mLiteral.contains(nLiteral)) {
                    mLiteral.add(nLiteral);
                    mShowTime.add(mTime + (int)mScript.getLiteralShowTime(i));
                }
            }

            // Every slogan effect overwrites the date position and the date flag, so the last
            // qualifying slogan wins. Types 6 and 1 are ignored for the date, type 2 hides it, and
            // any other type shows it. For example, types 1 then 3 show the date, and 3 then 2
            // hide it.
            if (mScript.isSlogan(i)){
                mCreateDateShowTime = mTime + mScript.getSloganShowTime(i);
                if(mScript.getEffectSlogan(i).mSloganType != 6 && mScript.getEffectSlogan(i).mSloganType != 1) {
                    if (mScript.getEffectSlogan(i).mSloganType == 2){
                        mShowSloganDate = false;
                    } else {
                        mShowSloganDate = true;
                    }
                    mHaveSlogan = true;
                }
            }
            // Added after the effect is handled, so effect i's times are offset only by the sleeps
            // of effects before it.
            mTime += mScript.getSleepTime(i);
        }

        if(mHaveSlogan == false) {
            // No Slogan = No Date
            mShowSloganDate = false;
        }

        // Snapshots happen only before editing starts. ArrayList.clone gives a new list holding
        // the same strings, so later set calls on the entry's list leave the backup unchanged.
        if(isInActionMode == false) {
            mString_BackUp.clear();
            for (int i = 0; i < mLiteral.size(); i++) {
                mString_BackUp.add((ArrayList<String>) mLiteral.get(i).mUserString.clone());
            }
            mCreateDateBackUp = mScript.getSloganDate();

            // Starts from today. InitialView replaces this with the script's date when one is set.
            mCalendar = Calendar.getInstance();
        }
    }

    /**
     * Builds one single-line entry per subtitle texture. Each entry's only string is the texture's
     * description, and its position is the texture's show time. Entry i lines up with subtitle
     * index i in the template's index lists, which the OK handler and writeBackUpStrings rely on.
     */
    public void setVideoShowSubtitle(VideoScript videoScript, Player player){
        mLiteral.clear();
        mShowTime.clear();
        mScript = (Script)videoScript;

        ArrayList<Integer> subtitleTextureIndexList = videoScript.getVideoTemplate().getSubtitleTextureIndexList();

        for(int i = 0; i < subtitleTextureIndexList.size(); i++) {
            // Assumes every index in the subtitle list names a TextTexture in the player's texture
            // list. Otherwise the cast throws ClassCastException.
            TextTexture textTexture = (TextTexture) player.getTextureList().get(subtitleTextureIndexList.get(i)).getTexture();
            String subtitle = textTexture.getDescription();
            int showTime = textTexture.getShowTime();
            ArrayList<String> subtitle_list = new ArrayList<String>();
            subtitle_list.add(subtitle);

            Literal nLiteral = new Literal(mActivity);
            nLiteral.mUserString = subtitle_list;
            if(!mLiteral.contains(nLiteral)) {
                mLiteral.add(nLiteral);
                mShowTime.add(showTime);
            }
        }

        // Video shows never show the creation-date row.
        mShowSloganDate = false;

        if(isInActionMode == false) {
            mString_BackUp.clear();
            for (int i = 0; i < mLiteral.size(); i++) {
                mString_BackUp.add((ArrayList<String>) mLiteral.get(i).mUserString.clone());
            }
            mCreateDateBackUp = mScript.getSloganDate();

            mCalendar = Calendar.getInstance();
        }
    }

    /**
     * May stay null. The listeners and the posted task check for null before pausing or seeking.
     */
    public void setControl(ControlPanel control){
        mControlPanel = control;
    }

    /**
     * The caller sets this to true for the duration of editing. onDestroyActionMode sets it back
     * to false.
     */
    public void setIsInActionMode(boolean value){
        isInActionMode = value;
    }

    public boolean getIsInActionMode(){
        return isInActionMode;
    }

    private TextView mFocusTextView;
    /**
     * Returns the live array rather than a copy, so writes by the caller change the focus
     * directly.
     */
    public int[] getFocus(){
        return mFocus;
    }
    /**
     * Copies the three slots, so the caller's array is not kept. It needs an array of at least
     * length three.
     */
    public void setFocus(int[] focus){
        mFocus[0] = focus[0];
        mFocus[1] = focus[1];
        mFocus[2] = focus[2];
    }

    public boolean getIsChange(){
        return isChange;
    }
    public void setIsChange(boolean value){
        isChange = value;
    }

    /**
     * Returns the live list. The caller can read or replace it with setBackUpStrings and keep it
     * across activity re-creation.
     */
    public ArrayList<ArrayList<String>> getBackUpStrings(){
        return mString_BackUp;
    }
    /**
     * Adds the given inner lists as they are, without copying them, so the caller and this object
     * share them afterwards.
     */
    public void setBackUpStrings(ArrayList<ArrayList<String>> lArrayList){
        mString_BackUp.clear();
        for(int i = 0; i < lArrayList.size(); i++) {
            mString_BackUp.add(lArrayList.get(i));
        }
    }

    public long getBackUpDate(){
        return mCreateDateBackUp;
    }
    public void setBackUpDate(long value){
        mCreateDateBackUp = value;
    }

    /**
     * Posted once views are attached. It scrolls the focused row into view and seeks the preview
     * to its moment. It acts only when an entry's container exists at mFocus[0] or the date row is
     * focused.
     */
    private Runnable task = new Runnable() {
        public void run() {
            if (((mFocus[0] != -1 && mFocus[1] != -1 && (mEditTextLayout != null) && (mEditTextLayout.getChildAt(mFocus[0]) != null)) || (mFocus[2] != -1))) {
                Log.d(TAG, "Set focus TextView...");
                if(mFocus[2] != -1){
                    // The date section is always added after every entry, so scrolling to the
                    // bottom reveals it.
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }else{
                    // Child i of the list is entry i's container whenever entries exist. getY
                    // gives its top inside the list, which is the scroll offset needed.
                    int nTop = (int) mEditTextLayout.getChildAt(mFocus[0]).getY();
                    mScrollView.scrollTo(0, nTop);
                }

                if(mControlPanel != null){
                    // Start Play
                    if (mControlPanel.isPlayFin()) {
                        MicroFilmImpl.debugLog('i', TAG, "(debug) ", "run (L:697): switchTheme()", null);
                        mActivity.switchTheme();
                        mControlPanel.ControlPause(true);
                    }

                    // Skips the seek while paused for a configuration change.
                    if(mActivity.mIsConfigChangePause)return;

                    if(mFocus[2] != -1){
                        mControlPanel.drawScreenByTime(mCreateDateShowTime);
                    }else{
                        mControlPanel.drawScreenByTime(mShowTime.get(mFocus[0]));
                    }
                }
            }
        }
    };

    /**
     * Reattaches the already built list after the action mode is recreated, so text shown in the
     * rows is kept. The old scroll view is emptied first because a view may have only one parent,
     * and addView throws if the list is still attached.
     */
    public void setView(){
        View function_layout = mActivity.findViewById(R.id.asus_micromovie_function_layout);
        function_layout.setVisibility(View.INVISIBLE);

        LinearLayout mSubTitleView = (LinearLayout) mActivity.findViewById(R.id.asus_micromovie_subtitle_layout);
        mSubTitleView.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams mScrollViewParams;
        // Portrait fills the panel. Landscape uses the panel's current width, which is 0 if it has
        // not been laid out yet.
        if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            mScrollViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }else{
            mScrollViewParams = new LinearLayout.LayoutParams(mSubTitleView.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if(mScrollView != null) {
            mScrollView.removeAllViews();
        }
        mScrollView = (ScrollView) mActivity.findViewById(R.id.asus_micromovie_subtitle_scrollview);
        mScrollView.setLayoutParams(mScrollViewParams);
        mScrollView.setBackgroundColor(Color.WHITE);
        mScrollView.addView(mEditTextLayout);

        // Posted so the scroll and seek run after layout, when child positions are known.
        mScrollView.post(task);

    }

    /**
     * Builds the list from scratch: a title, one row per string for each entry, and the optional
     * date section. It then attaches the list and posts the focus task.
     */
    public void InitialView(){
        View function_layout = mActivity.findViewById(R.id.asus_micromovie_function_layout);
        function_layout.setVisibility(View.INVISIBLE);

        LinearLayout mSubTitleView = (LinearLayout) mActivity.findViewById(R.id.asus_micromovie_subtitle_layout);
        mSubTitleView.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams mScrollViewParams;
        if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            mScrollViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }else{
            mScrollViewParams = new LinearLayout.LayoutParams(mSubTitleView.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        mScrollView = (ScrollView) mActivity.findViewById(R.id.asus_micromovie_subtitle_scrollview);
        mScrollView.setLayoutParams(mScrollViewParams);
        mScrollView.setBackgroundColor(Color.WHITE);

        mEditTextLayout = new LinearLayout(mActivity.getApplicationContext());
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mEditTextLayout.setOrientation(LinearLayout.VERTICAL);
        mEditTextLayout.setLayoutParams(mParams);
        mEditTextLayout.setPadding(13, 0, 13, 0);
        // The icon's intrinsic width is the size unit. Title text is width*0.56 px, row text
        // width*0.6 px, and row height width*1.4375. For example, width 64 gives 35.84 px titles,
        // 38.4 px rows and 92 px height.
        int width = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_icon_down).getIntrinsicWidth();
        // With no entries, only a placeholder is shown. No row can then be focused.
        if(mLiteral.size() == 0 ){
            TextView mTextView = new TextView(mActivity.getApplicationContext());
            mTextView.setText(mActivity.getResources().getString(R.string.no_subtitle));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 2 * 0.28f);
            mTextView.setTextColor(mActivity.getResources().getColor(R.color.second_title));

            mEditTextLayout.addView(mTextView);
        }
        for(int i = 0; i < mLiteral.size(); i++) {
            LinearLayout layout_edit_text = new LinearLayout(mActivity.getApplicationContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout_edit_text.setLayoutParams(params);
            layout_edit_text.setWeightSum(mLiteral.size());
            layout_edit_text.setOrientation(LinearLayout.VERTICAL);

            layout_edit_text.setPadding(0, 0, 0, 10);

            TextView mTextView = new TextView(mActivity.getApplicationContext());
            mTextView.setTextAppearance(mActivity, R.style.TextAppearance_AsusRes);
            String strSubtitle = mActivity.getResources().getString(R.string.subtitle_tips);
            // The format string gets a 1-based number. The numbered title is used only when there
            // is more than one entry, so a single entry shows the plain title.
            String result = String.format(strSubtitle, (i+1));
            if (mLiteral.size() > 1) {
                mTextView.setText(result);
            } else {
                mTextView.setText(mActivity.getResources().getString(R.string.subtitle));
            }
            mTextView.setPadding(5, 5, 5, 5);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 2 * 0.28f);

            DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
            // When either screen dimension is exactly 540 dp, the title is switched to a fixed 16
            // sp. For example, 1080 px at density 2.0 gives 540.
            if(metrics.widthPixels / metrics.density == 540 || metrics.heightPixels / metrics.density == 540){
                mTextView.setTextSize((float)16.0);
            }

            mTextView.setTextColor(mActivity.getResources().getColor(R.color.second_title));

            layout_edit_text.addView(mTextView);

            // One tappable row per string of the entry. The {i, j} tag lets the shared click
            // handler find the entry and line.
            for(int j = 0; j < mLiteral.get(i).getString().size(); j++){
                TextView mText = new TextView(mActivity.getApplicationContext());
                mText.setTextAppearance(mActivity, R.style.TextAppearance_AsusRes);
                mText.setSingleLine(true);
                mText.setGravity(android.view.Gravity.CENTER_VERTICAL);
                mText.setHeight((int)(width * 1.4375f));
                mText.setText(mLiteral.get(i).getString().get(j));
                mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 2 * 0.30f);
                mText.setTextColor(mActivity.getResources().getColor(R.color.first_title));
                mText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                mText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mText.setTag(new int[]{i, j});

                mText.setMovementMethod(new ScrollingMovementMethod());

                // Restores the highlight and edit icon of the row that was focused before the
                // rebuild. It records that row in mFocusTextView so the next focus change can
                // clear it.
                if ((mFocus[0] == i && mFocus[1] == j && mFocus[2] == -1)){
                    mText.setBackground(mActivity.getResources().getDrawable(R.drawable.text_field_focus));

                    Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_ic_edit);
                    int size = mDrawable.getIntrinsicWidth();
                    mDrawable.setBounds(0, 0 , size, size);
                    mText.setCompoundDrawables(null, null, mDrawable, null);

                    mFocusTextView = mText;
                }else{
                    mText.setBackground(mActivity.getResources().getDrawable(R.drawable.text_field_normal));
                }

                // The first tap on a row moves focus to it. A tap on the row that is already
                // focused opens the text editor. Both paths then seek the preview to the entry.
                mText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mControlPanel != null && !mControlPanel.isPlayFin()) {
                            mControlPanel.ControlPause(true);
                        }

                        final TextView mOriginTextView = (TextView) view;
                        // The highlight is applied on every tap, before deciding between focusing
                        // and editing.
                        mOriginTextView.setBackground(mActivity.getResources().getDrawable(R.drawable.text_field_focus));

                        Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_ic_edit);
                        int size = mDrawable.getIntrinsicWidth();
                        mDrawable.setBounds(0, 0 , size, size);
                        mOriginTextView.setCompoundDrawables(null, null, mDrawable, null);

                        final int[] mID = (int[]) mOriginTextView.getTag();

                        // Only entry and line are compared. While the date is focused, these slots
                        // are -1, so no row matches and the tap only moves focus.
                        if (mFocus[0] == mID[0] && mFocus[1] == mID[1]) {
                            // Marks the session as changed as soon as the editor opens, even if it
                            // is later cancelled.
                            isChange = true;

                            final EditText mInput = new EditText(mActivity);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            mInput.setLayoutParams(lp);
                            mInput.setText(mOriginTextView.getText());
                            mInput.setTextColor(Color.BLACK);
                            mInput.setSingleLine();

                            // Places the cursor after the existing text.
                            mInput.setSelection(mOriginTextView.getText().length());

                            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog);
                            alert.setTitle(R.string.menu_titleedit);
                            alert.setView(mInput);

                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Writes the accepted text into the entry's user strings and
                                    // the row. For a video show, it also rebuilds that subtitle's
                                    // texture, then seeks the preview to the entry.
                                    Literal mptr = mLiteral.get(mID[0]);

                                    // With no user strings yet, the defaults are copied in first,
                                    // so the set call below has a slot at the line index.
                                    if (mLiteral.get(mID[0]).mUserString.size() == 0) {
                                        mptr.mUserString = (ArrayList<String>) mptr.mString.clone();
                                    }

                                    // Only plain spaces are removed, so this tests whether the
                                    // input is all spaces.
                                    String trim_text = mInput.getText().toString().replace(" ", "");
                                    final String inputString;

                                    // Non-empty input made only of spaces is replaced by a random
                                    // string resource from face_1 to face_20 (nextInt gives 0 to
                                    // 19, plus 1). Empty input is kept as empty.
                                    if (!mInput.getText().toString().isEmpty() && trim_text.isEmpty()) {
                                        Random r = new Random();
                                        int randomRumber = r.nextInt(20) + 1;
                                        inputString = mActivity.getResources().getString(mActivity.getResources().
                                                getIdentifier("face_" + String.valueOf(randomRumber), "string", mActivity.getPackageName()));
                                    } else {
                                        inputString = mInput.getText().toString();
                                    }

                                    mptr.mUserString.set(mID[1], inputString);
                                    // mText is this row's own TextView, the same view that was
                                    // tapped.
                                    mText.setText(inputString);
                                    mText.invalidate();

                                    if(mActivity instanceof VideoShowActivity){
                                        // mFocus[0] equals mID[0] here, because this branch runs
                                        // only when the tapped row is the focused one.
                                        final int mSubtitleIndex = mFocus[0];
                                        VideoShow videoShow = ((VideoScript)mScript).getVideoTemplate();
                                        int sourceTextureIndex = videoShow.getSubtitleSourceTextureIndexList().get(mSubtitleIndex);
                                        SourceTexture sourceTexture = videoShow.getSrcTextureList().get(sourceTextureIndex);

                                        // The texture is rebuilt only when the text differs from
                                        // what it already shows. That is the custom subtitle if
                                        // one is set, otherwise the default. For example, with
                                        // default "Hi" and no custom text, entering "Hi" leaves it
                                        // unchanged.
                                        boolean isChangeTexture = true;
                                        if(sourceTexture.userCustomSubtitle == null) {
                                            if (inputString.equals(sourceTexture.subtitle)) {
                                                isChangeTexture = false;
                                                MicroFilmImpl.debugLog('i', TAG, "(debugSubtitle) ", "onClick (L:461): first, this is default subtitle", null);
                                            } else {
                                                MicroFilmImpl.debugLog('i', TAG, "(debugSubtitle) ", "onClick (L:464): first, custom subtitle", null);
                                            }
                                        }else{
                                            if (inputString.equals(sourceTexture.userCustomSubtitle)) {
                                                isChangeTexture = false;
                                                MicroFilmImpl.debugLog('i', TAG, "(debugSubtitle) ", "onClick (L:470): edited, same custom subtitle", null);
                                            } else {
                                                MicroFilmImpl.debugLog('i', TAG, "(debugSubtitle) ", "onClick (L:473): edited, new custom subtitle", null);
                                            }
                                        }

                                        if(isChangeTexture) {
                                            MicroFilmImpl.debugLog('e', TAG, "(debugSubtitle) ", "onClick (L:479): Change Texture", null);
                                            TextTexture textTexture;
                                            // Text equal to the default drops the custom entry for
                                            // this subtitle index. Any other text is stored as
                                            // custom. Either way, a new texture with the source's
                                            // styling replaces the old one.
                                            if (inputString.equals(sourceTexture.subtitle)) {
                                                MicroFilmImpl.debugLog('i', TAG, "(debugSubtitle) ", "onClick (L:481): restore to default subtitle", null);
                                                videoShow.getUserCustomSubtitleList().remove(mSubtitleIndex);
                                                sourceTexture.userCustomSubtitle = null;
                                            } else {
                                                MicroFilmImpl.debugLog('i', TAG, "(debugSubtitle) ", "onClick (L:486): change to new subtitle", null);
                                                videoShow.getUserCustomSubtitleList().put(mSubtitleIndex, inputString);
                                                sourceTexture.userCustomSubtitle = inputString;
                                            }
                                            textTexture = new TextTexture(mActivity, inputString, sourceTexture.showTime, sourceTexture.fontColor,
                                                    sourceTexture.fontSize, sourceTexture.typeface, sourceTexture.align,
                                                    sourceTexture.shadowRadius, sourceTexture.shadowColor, sourceTexture.shadowX, sourceTexture.shadowY);

                                            ArrayList<Integer> subtitleTextureIndexList = videoShow.getSubtitleTextureIndexList();
                                            ((VideoShowActivity) mActivity).replaceTexture(subtitleTextureIndexList.get(mSubtitleIndex), textTexture);
                                        }
                                    }

                                    // Seeks to the edited entry so the new text is visible.
                                    if(mControlPanel != null){
                                        // Start Play
                                        if (mControlPanel.isPlayFin()) {
                                            MicroFilmImpl.debugLog('i', TAG, "(debug) ", "onClick (L:502): switchTheme()", null);
                                            mActivity.switchTheme();
                                            mControlPanel.ControlPause(true);

                                            mControlPanel.drawScreenByTime(mShowTime.get(mID[0]));
                                        } else {
                                            mControlPanel.drawScreenByTime(mShowTime.get(mID[0]));
                                        }
                                    }
                                }
                            });

                            // Cancelling leaves the entry and row text untouched, but isChange
                            // stays set.
                            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Canceled.
                                }
                            });

                            // Hides the keyboard however the dialog closes.
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                    InputMethodManager imm =
                                            (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
                                }

                            });

                            // Kept so dismissDialog and onDestroyActionMode can close it.
                            mAlertDialog = alert.create();
                            // Requests the keyboard only once the dialog is showing, so the input
                            // field has a window.
                            mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    InputMethodManager imm =
                                            (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(mInput, 0);

                                }
                            });
                            mAlertDialog.show();

                        } else {
                            // Moving focus clears the previous row's highlight and icon. If the
                            // date row was the previous focus, its down arrow is put back, because
                            // the call above removed it.
                            if (mFocusTextView != null) {
                                mFocusTextView.setBackground(mActivity.getResources().getDrawable(R.drawable.text_field_normal));
                                mFocusTextView.setCompoundDrawables(null, null, null, null);
                                if(mFocus[2] == 0){
                                    Drawable mDownDrawable = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_icon_down_d);
                                    int mSize = mDownDrawable.getIntrinsicWidth();
                                    mDownDrawable.setBounds(0, 0 , mSize, mSize);
                                    mEditDate.setCompoundDrawables(null, null, mDownDrawable, null);
                                }
                            }
                            mFocus[0] = mID[0];
                            mFocus[1] = mID[1];
                            mFocus[2] = -1;

                            mFocusTextView = mOriginTextView;
                        }

                        // Runs on both taps. On a second tap it seeks while the editor dialog is
                        // open.
                        if (mControlPanel != null) {
                            // Start Play
                            if (mControlPanel.isPlayFin()) {
                                mActivity.switchTheme();
                                mControlPanel.ControlPause(true);

                                mControlPanel.drawScreenByTime(mShowTime.get(mID[0]));
                            } else {
                                mControlPanel.drawScreenByTime(mShowTime.get(mID[0]));
                            }

                        }

                    }
                });

                layout_edit_text.addView(mText);

                // Empty spacer view that adds 7 px of padding below each row.
                LinearLayout mView = new LinearLayout(mActivity.getApplicationContext());
                mView.setPadding(0, 0, 0, 7);
                layout_edit_text.addView(mView);
            }
            mEditTextLayout.addView(layout_edit_text);
        }
        // Adds a titled divider line and a date row. Tapping the date row first focuses it, and
        // tapping it again opens the date picker.
        if(mShowSloganDate) {
            LinearLayout mEditDateTitleLayout = new LinearLayout(mActivity.getApplicationContext());
            LinearLayout.LayoutParams mDateTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mEditDateTitleLayout.setLayoutParams(mDateTitleParams);
            mEditDateTitleLayout.setOrientation(LinearLayout.HORIZONTAL);

            mEditDateTitleLayout.setPadding(0, 10, 0, 10);

            TextView mDateTitle = new TextView(mActivity.getApplicationContext());
            mDateTitle.setTextAppearance(mActivity, R.style.TextAppearance_AsusRes);
            mDateTitle.setText(mActivity.getResources().getString(R.string.video_create_date));
            mDateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 2 * 0.28f);

            DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
            if(metrics.widthPixels / metrics.density == 540 || metrics.heightPixels / metrics.density == 540){
                mDateTitle.setTextSize((float)16.0);
            }

            mDateTitle.setTextColor(mActivity.getResources().getColor(R.color.second_title));
            mEditDateTitleLayout.addView(mDateTitle);

            View mDateTitleLine = new View(mActivity.getApplicationContext());
            LinearLayout.LayoutParams mDateTitleLineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            mDateTitleLineParams.gravity = Gravity.CENTER_VERTICAL;
            mDateTitleLineParams.setMarginStart(5);
            mDateTitleLineParams.setMarginEnd(3);
            mDateTitleLine.setLayoutParams(mDateTitleLineParams);
            mDateTitleLine.setBackgroundColor(mActivity.getResources().getColor(R.color.second_title));
            mEditDateTitleLayout.addView(mDateTitleLine);

            mEditTextLayout.addView(mEditDateTitleLayout);

            LinearLayout mEditDateLayout = new LinearLayout(mActivity.getApplicationContext());
            LinearLayout.LayoutParams mDateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mDateParams.setMargins(0, 0, 0, 15);
            mEditDateLayout.setLayoutParams(mDateParams);
            mEditDateLayout.setOrientation(LinearLayout.VERTICAL);

            // Date
            if (mScript.getSloganDate() != -1) {
                mCalendar.setTimeInMillis(mScript.getSloganDate());
            }

            // Uses the device's locale date format.
            java.text.DateFormat formater = android.text.format.DateFormat.getDateFormat(mActivity);
            mEditDate = new TextView(mActivity.getApplicationContext());
            mEditDate.setTextAppearance(mActivity, R.style.TextAppearance_AsusRes);
            mEditDate.setText(formater.format(mCalendar.getTime()));
            mEditDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 2 * 0.30f);
            mEditDate.setTextColor(mActivity.getResources().getColor(R.color.first_title));
            mEditDate.setSingleLine(true);
            mEditDate.setGravity(android.view.Gravity.CENTER_VERTICAL);
            mEditDate.setHeight((int)(width*1.4375f));
            mEditDate.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            mEditDate.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            // Restores the date highlight after a rebuild and records it as the focused view.
            if ((mFocus[0] == -1 && mFocus[1] == -1 && mFocus[2] == 0)) {
                mEditDate.setBackground(mActivity.getResources().getDrawable(R.drawable.text_field_focus));
                mFocusTextView = mEditDate;
            } else {
                mEditDate.setBackground(mActivity.getResources().getDrawable(R.drawable.text_field_normal));
            }

            // The down arrow is always shown on the date row, whether or not it is focused.
            Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_icon_down_d);
            int size = mDrawable.getIntrinsicWidth();
            mDrawable.setBounds(0, 0 , size, size);
            mEditDate.setCompoundDrawables(null, null, mDrawable, null);

            mEditDateLayout.addView(mEditDate);
            // The listener is on the container, so taps anywhere in the date area count.
            mEditDateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (mControlPanel != null && !mControlPanel.isPlayFin()) {
                        mControlPanel.ControlPause(true);
                    }

                    // Seeks to the slogan's moment on every tap, before the focus change below.
                    if (mControlPanel != null) {
                        // Start Play
                        if (mControlPanel.isPlayFin()) {
                            MicroFilmImpl.debugLog('i', TAG, "(debug) ", "onClick (L:642): switchTheme()", null);
                            mActivity.switchTheme();
                            mControlPanel.ControlPause(true);

                            mControlPanel.drawScreenByTime(mCreateDateShowTime);
                        } else {
                            mControlPanel.drawScreenByTime(mCreateDateShowTime);
                        }
                    }

                    // Slot 2 is -1 whenever a text row or nothing has focus, so this first tap
                    // only moves focus to the date.
                    if (mFocus[2] == -1) {
                        if (mFocusTextView != null) {
                            mFocusTextView.setBackground(mActivity.getResources().getDrawable(R.drawable.text_field_normal));
                            mFocusTextView.setCompoundDrawables(null, null, null, null);
                        }

                        mFocus[0] = -1;
                        mFocus[1] = -1;
                        mFocus[2] = 0;
                        mEditDate.setBackground(mActivity.getResources().getDrawable(R.drawable.text_field_focus));

                        mFocusTextView = mEditDate;
                    } else {
                        isChange = true;
                        // Calendar.MONTH is zero-based, as the picker expects.
                        datePickerDialog = DatePickerDialog.newInstance(EditTextCallback.this,
                                mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                                mCalendar.get(Calendar.DAY_OF_MONTH));

                        datePickerDialog.show(mActivity.getFragmentManager(), "datepicker");
                    }
                }
            });

            mEditTextLayout.addView(mEditDateLayout);
        }

        // Empties the scroll view before adding the list, so the list is its only child.
        mScrollView.removeAllViews();
        mScrollView.addView(mEditTextLayout);

        mScrollView.post(task);
    }

    /**
     * Returns false because the menu never needs updating after creation.
     */
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.e(TAG, "onPrepareActionMode");
        return false;
    }

    /**
     * Reports how long editing lasted (the category depends on mode 1003), swaps the subtitle
     * panel back to the function panel, and clears focus and change state. It closes any dialog
     * and drops the list, so the next onCreateActionMode goes through InitialView.
     */
    public void onDestroyActionMode(ActionMode mode) {
        Log.e(TAG, "onDestroyActionMode");
        String mCategory = "Select Action";
        if(mActivity.getMode() == 1003){
            mCategory = "Select Action-Videoshow";
        }
        AsusTracker.sendTimes(MicroFilmImpl.getAppContext(), "DropDown Menu", mCategory, "Edit Subtitle", ((System.currentTimeMillis() - ShowEditTextTime)));

        View function_layout = mActivity.findViewById(R.id.asus_micromovie_subtitle_layout);
        function_layout.setVisibility(View.INVISIBLE);
        function_layout = mActivity.findViewById(R.id.asus_micromovie_function_layout);
        function_layout.setVisibility(View.VISIBLE);

        mActivity.clearEditState();
        isInActionMode = false;
        isChange = false;
        mFocus[0] = -1;
        mFocus[1] = -1;
        mFocus[2] = -1;
        mFocusTextView = null;

        if (mAlertDialog != null){
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if(datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }

        if(mEditTextLayout != null) {
            mEditTextLayout.removeAllViews();
            mEditTextLayout = null;
        }
        if(mScrollView != null) {
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
            mScrollView.removeAllViews();
            mScrollView = null;
        }
    }

    /**
     * Inflates the menu and starts the timer. An existing list means the mode is being recreated,
     * so it is reattached rather than rebuilt.
     */
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Log.e(TAG, "onCreateActionMode");
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.edittext_options, menu);
        ShowEditTextTime = System.currentTimeMillis();

        if(mEditTextLayout != null){
            // Keep String if Change Value!
            setView();
        }else {
            InitialView();
        }

        return true;
    }

    /**
     * Cancel with changes hands the mode to the save/exit dialog. Cancel without changes pauses
     * playback if running, seeks to -1 and finishes. OK replays the theme and finishes, because
     * edits were already written when each dialog was accepted.
     */
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edittext_action_cancel:
                if(isChange){
                    mActivity.showSaveExitDialog(mode);
                }else{
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), mGaCategory, "Edit Subtitle", "Cancel", null);

                    if (mControlPanel != null && !mControlPanel.isPlayFin()) {
                        if(!mControlPanel.isPause()) {
                            mControlPanel.ControlPause(true);
                        }
                        mControlPanel.drawScreenByTime(-1);
                    }
                    mode.finish();
                }
                return true;
            case R.id.edittext_action_ok:
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), mGaCategory, "Edit Subtitle", "OK", null);
                mControlPanel.RePlayTheme();
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Undoes the session's edits. For a video show, each entry whose first string differs from its
     * backup has its texture rebuilt with the old text, using the same default-or-custom rule as
     * the OK handler. Otherwise, each entry's user strings are set back to its backup list and the
     * script date is restored. It needs a backup for every entry.
     */
    public void writeBackUpStrings(){
        if(mActivity instanceof VideoShowActivity){
            for(int i = 0; i < mLiteral.size(); i++) {
                String oldSubtitle = mString_BackUp.get(i).get(0);
                String newSubtitle = mLiteral.get(i).mUserString.get(0);
                // Only the first string is compared, since video show entries hold one line.
                if(!(newSubtitle.equals(oldSubtitle))) {
                    MicroFilmImpl.debugLog('e', TAG, "(debugSubtitle) ", "writeBackUpStrings (L:812): need writeBackUpStrings: oldSubtitle = " + oldSubtitle + ", newSubtitle = " + newSubtitle, null);
                    VideoShow videoShow = ((VideoScript) mScript).getVideoTemplate();
                    int sourceTextureIndex = videoShow.getSubtitleSourceTextureIndexList().get(i);
                    SourceTexture sourceTexture = videoShow.getSrcTextureList().get(sourceTextureIndex);

                    TextTexture textTexture;
                    if(oldSubtitle.equals(sourceTexture.subtitle)) {
                        MicroFilmImpl.debugLog('i', TAG, "(debugSubtitle) ", "writeBackUpStrings (L:820): restore to default subtitle", null);
                        videoShow.getUserCustomSubtitleList().remove(i);
                        sourceTexture.userCustomSubtitle = null;
                    }else{
                        MicroFilmImpl.debugLog('i', TAG, "(debugSubtitle) ", "writeBackUpStrings (L:825): to custom subtitle", null);
                        videoShow.getUserCustomSubtitleList().put(i, oldSubtitle);
                        sourceTexture.userCustomSubtitle = oldSubtitle;
                    }

                    textTexture = new TextTexture(mActivity, oldSubtitle, sourceTexture.showTime, sourceTexture.fontColor,
                            sourceTexture.fontSize, sourceTexture.typeface, sourceTexture.align, sourceTexture.shadowRadius, sourceTexture.shadowColor, sourceTexture.shadowX, sourceTexture.shadowY);

                    ArrayList<Integer> subtitleTextureIndexList = videoShow.getSubtitleTextureIndexList();
                    ((VideoShowActivity) mActivity).replaceTexture(subtitleTextureIndexList.get(i), textTexture);
                }
            }
        }else {
            for (int i = 0; i < mLiteral.size(); i++) {
                // Assigns the backup list itself, not a copy, so the entry and the backup share
                // one list afterwards.
                mLiteral.get(i).mUserString = mString_BackUp.get(i);
            }
            mScript.setCreateDate(mCreateDateBackUp);
        }
    }

    /**
     * Closes whichever editor or picker is open. Both fields are set to null so a second call does
     * nothing.
     */
    public void dismissDialog(){
        if (mAlertDialog != null){
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if(datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
    }

    /**
     * Changes only year, month and day, so the calendar keeps its time of day. It writes the new
     * date to the script and to the date row, then seeks to -1 if playback has not finished.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        mCalendar.set(year, monthOfYear, dayOfMonth);

        mScript.setCreateDate(mCalendar.getTimeInMillis());
        java.text.DateFormat formater = DateFormat.getDateFormat(mActivity);
        mEditDate.setText(formater.format(mCalendar.getTime()));

        if (mControlPanel != null && !mControlPanel.isPlayFin()) {
            mControlPanel.drawScreenByTime(-1);
        }

    }
}
