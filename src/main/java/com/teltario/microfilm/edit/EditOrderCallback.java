/*
 * Runs an action mode in which the user reorders the clips of the current theme in a draggable
 * grid, re-crops one clip or swaps its photo, and then keeps or discards the result. setInfo reads
 * the script and the MicroMovieOrder and builds parallel per-position lists sorted by start time:
 * element index, show time, media info id, ROI center and rotation. A LoadingTask turns those
 * lists into MediaItems off the UI thread and installs an EditOrderAdapter. Drag, drop, click and
 * the crop results (setROI, setSelectedPhoto) write straight back into the theme's ElementInfo
 * list, and a Handler runs the UI steps by message code. setControl must come before setInfo, and
 * setInfo must come before the view is built, because both the loader and the listeners read the
 * lists it fills.
 */
package com.teltario.microfilm.edit;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.dynamicgrid.DynamicGridView;
import com.teltario.microfilm.dynamicgrid.MediaItem;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.media.MicroMovieOrder;
import com.teltario.microfilm.preview.ControlPanel;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.roi.CropImageActivity;
import com.teltario.microfilm.roi.ImageEditorInfo;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.util.Tutorial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EditOrderCallback implements ActionMode.Callback {
    private final String TAG = "EditOrderCallback";

    private Activity mActivity;
    private EditOrderAdapter mAdapter;
    /**
     * The application's media list, fetched in setInfo and indexed by media info id throughout
     * this class.
     */
    private ArrayList<MediaInfo> mMediaInfo;
    /**
     * The one loader in flight; createRunnable cancels it before it starts a new one.
     */
    private LoadingTask mLoadingTask;
    private Runnable mRunnable;
    private ControlPanel mControlPanel;
    public final int REQUEST_MULTIPICKER = 2;
    public Tutorial mTutorial;
    /**
     * One counted script element collected by setInfo; -1 marks a field not yet set, and the list
     * of these is sorted by mShowTime.
     */
    private class OrderInfo {
        int mShowTime = -1;
        int mOrderIndex = -1;
        int mInfoID = -1;
        float mRoi_x = -1;
        float mRoi_y = -1;
    }
    private SharedPreferences mSharePrefs;
    /**
     * For each grid position, the preview time in ms at which that element starts; messages 11 and
     * onDragStarted seek to it, and the extra media entries appended in mode 1002 hold -1.
     */
    private ArrayList<Integer> mShowTime = new ArrayList<>();
    private MicroMovieOrder mMicroMovieOrder;
    private Script mScript;
    private ProgressDialog mProgressDialog;
    private ProcessGL mProcessGL;
    /**
     * Set to true after each reorder is committed in updateOrderWithAdapter; this class never
     * clears it.
     */
    public static boolean isWaitUpdateOrder;
    /**
     * Focused grid position, or -1 for none; it picks which element the preview seeks to and which
     * tile the adapter marks.
     */
    private int mFocus = -1;
    /**
     * In mode 1002, the number of grid positions backed by script elements; positions at or past
     * it are grayed extras that cannot be focused. It stays -1 in other modes.
     */
    private int mGrayOut = -1;
    /**
     * Grid position where the current drag began; onActionDrop uses it as the source of the
     * editor-info transfer.
     */
    private int mStart = -1;

    /**
     * Created without a Looper, so it runs on the thread that built this callback. Message codes:
     * 3 shows the loading dialog, 4 ends loading, 5 dismisses the dialog, 6 shows the tutorial, 8
     * reveals the grid, 9 hides it, 10 replays the theme, 11 seeks the preview to the focused
     * element.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    // Shows a dialog only when none is already up, the action mode is still active
                    // and an activity is attached, so repeated message 3 posts do not stack
                    // dialogs.
                    if((null == mProgressDialog || !mProgressDialog.isShowing()) && isInActionMode && null != mActivity)
                        mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.loading), true);
                    break;
                case 4:
                    if (mLoading) {
                        mLoading = false;
                    }
                    if(mNeedUpdate){
                        mNeedUpdate = false;
                    }
                    // The grid is made visible 100 ms before the dialog is dismissed.
                    mHandler.sendEmptyMessageDelayed(8, 400);
                    mHandler.sendEmptyMessageDelayed(5, 500);
                    break;
                case 5:
                    // The !mLoading test keeps the dialog up if another load set mLoading again
                    // between the time this message was queued and the time it arrived.
                    if (mProgressDialog != null && mProgressDialog.isShowing() && !mLoading) {
                        try {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 6:
                    // Stores the preferences in the field that isShowTutorial reads, so that
                    // method can only see real values after this message has run once.
                    mSharePrefs = mActivity.getSharedPreferences("order-shareprefs", mActivity.MODE_PRIVATE);
                    boolean isShowTutorial = true;
                    // Modes other than 1001 and 1002 leave the flag at true.
                    if (((MicroMovieActivity)mActivity).getMode() == 1001) {
                        isShowTutorial = mSharePrefs.getBoolean("order-tutorial-flag", true);
                    } else if (((MicroMovieActivity)mActivity).getMode() == 1002) {
                        isShowTutorial = mSharePrefs.getBoolean("order-slideshow-tutorial-flag", true);
                    }
                    if (isShowTutorial) {
                        LinearLayout viewGroup;
                        View view;
                        // Reuses the first tutorial view when a Tutorial with at least one view
                        // exists. Otherwise it inflates the layout into the tutorial container;
                        // inflating with a non-null root attaches the layout and returns the root,
                        // so the lookups below search that container.
                        if (null != mTutorial &&
                            (null == mTutorial || mTutorial.getTutorialView().size() != 0)) {
                            view = mTutorial.getTutorialView().get(0);

                        } else {
                            viewGroup = (LinearLayout) mActivity.findViewById(R.id.tutorial);
                            LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view = layoutInflater.inflate(R.layout.asus_edit_order_tutorial, viewGroup);
                        }
                        //calculate screen width height
                        WindowManager mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
                        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
                        int width = mDisplayMetrics.widthPixels;
                        int height = mDisplayMetrics.heightPixels;

                        TextView rearrangeDescription = (TextView)view.findViewById(R.id.rearrange_description);
                        // Each description text is 60% of the screen width; on a 1080 px wide
                        // screen that is 648 px.
                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams( (int)(width * 0.6f), LinearLayout.LayoutParams.WRAP_CONTENT);
                        rearrangeDescription.setLayoutParams(param1);

                        LinearLayout adjustLayout = (LinearLayout) view.findViewById(R.id.adjust_region);
                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Each region is pushed down by 6% of the screen height; on a 1920 px tall
                        // screen that is 115 px.
                        param2.setMargins(0, (int)(height * 0.06f), 0, 0);
                        adjustLayout.setLayoutParams(param2);
                        TextView adjustDescription = (TextView)view.findViewById(R.id.adjust_description);
                        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams((int)(width * 0.6f), LinearLayout.LayoutParams.WRAP_CONTENT);
                        adjustDescription.setLayoutParams(param3);

                        LinearLayout instantPreviewLayout = (LinearLayout) view.findViewById(R.id.instant_preview_region);
                        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        param4.setMargins(0, (int)(height * 0.06f), 0, 0);
                        instantPreviewLayout.setLayoutParams(param4);
                        TextView instantPreviewDescription = (TextView)view.findViewById(R.id.instant_preview_description);
                        LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams((int)(width * 0.6f), LinearLayout.LayoutParams.WRAP_CONTENT);
                        instantPreviewDescription.setLayoutParams(param5);

                        LinearLayout replaceLayout = (LinearLayout) view.findViewById(R.id.replace_region);
                        // Only mode 1001 sizes the replace region, mode 1002 removes it from the
                        // layout, and other modes leave it as inflated.
                        if (((MicroMovieActivity)mActivity).getMode() == 1001) {
                            LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            param6.setMargins(0, (int)(height * 0.06f), 0, 0);
                            replaceLayout.setLayoutParams(param6);
                            TextView replaceDescription = (TextView)view.findViewById(R.id.replace_description);
                            LinearLayout.LayoutParams param7 = new LinearLayout.LayoutParams((int)(width * 0.6f), LinearLayout.LayoutParams.WRAP_CONTENT);
                            replaceDescription.setLayoutParams(param7);
                        } else if (((MicroMovieActivity)mActivity).getMode() == 1002){
                            replaceLayout.setVisibility(View.GONE);
                        }

                        Button mButton = (Button) view.findViewById(R.id.tuto_button);
                        if (null != mButton) {
                            LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            param6.setMargins(0, (int)(height * 0.06f), 0, 0);
                            mButton.setLayoutParams(param6);
                        }
                        LinearLayout mainDescriptionLayout = (LinearLayout) view.findViewById(R.id.edit_order_main_description_layout);
                        if (null!=mainDescriptionLayout) {
                            // measure(0, 0) passes an UNSPECIFIED spec with size 0, which gives
                            // the layout's natural height for the comparisons below.
                            mainDescriptionLayout.measure(0, 0);
                            ScrollView tutoScrollView = (ScrollView)view.findViewById(R.id.edit_order_scrollview);
                            // Caps the scroll view at 62% of the screen height in landscape and
                            // 75% in portrait. Portrait with a height of 1920: the cap is 1440, so
                            // content measuring 1600 gets a 1440 px scroll view and content
                            // measuring 1200 gets wrap_content.
                            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                if (mainDescriptionLayout.getMeasuredHeight() > height * 0.62f) {
                                    LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(height * 0.62f));
                                    tutoScrollView.setLayoutParams(param6);
                                } else {
                                    LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tutoScrollView.setLayoutParams(param6);
                                }
                            } else {
                                if (mainDescriptionLayout.getMeasuredHeight() > height * 0.75f) {
                                    LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(height * 0.75f));
                                    tutoScrollView.setLayoutParams(param6);
                                } else {
                                    LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tutoScrollView.setLayoutParams(param6);
                                }
                            }
                        }

                        // A new Tutorial uses the same preferences file and flag key that were
                        // read above for this mode; an existing one gets the new view and restarts
                        // at page 0.
                        if (null == mTutorial) {
                            if (((MicroMovieActivity)mActivity).getMode() == 1001) {
                                mTutorial = Tutorial.newInstance(mActivity, view, "order-shareprefs", "order-tutorial-flag",
                                        R.id.tuto_button);
                            } else if (((MicroMovieActivity)mActivity).getMode() == 1002) {
                                mTutorial = Tutorial.newInstance(mActivity, view, "order-shareprefs", "order-slideshow-tutorial-flag",
                                        R.id.tuto_button);
                            }
                        } else {
                            mTutorial.setTutorialView(view);
                            mTutorial.setTutorialIndex(0);
                        }
                        FragmentManager fm = mActivity.getFragmentManager();
                        // A DialogFragment that has not been added has no FragmentManager, so this
                        // shows the tutorial once and does not add a second copy when message 6 is
                        // posted again.
                        if (null == mTutorial.getFragmentManager()) {
                            mTutorial.show(fm, "tutorial");
                            mTutorial.setCancelable(false);
                        }
                    }
                    break;
                case 8:
                    // Finishes any running grid animation first. getChildAt counts only the
                    // attached children, so indexes past them return null, which the check skips.
                    if(mGridView != null && mGridView.getAdapter() != null) {
                        mGridView.ensureAnimationEnd();

                        for (int i = 0; i < mGridView.getAdapter().getCount(); i++) {
                            View v = mGridView.getChildAt(i);
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                        }

                        mGridView.setVisibility(View.VISIBLE);
                        mGridView.invalidate();
                        ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
                    }
                    break;
                case 9:
                    if(mGridView != null && mGridView.getAdapter() != null) {
                        // Hides the grid while LoadingTask rebuilds its items; message 8 reveals
                        // it again.
                        mGridView.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 10:
                    mControlPanel.RePlayTheme();
                    break;
                case 11:
                    // Seeks the preview to the focused element. If playback has finished, the
                    // theme is switched first; then the player is paused, the frame at that
                    // element's show time is drawn, and the message posts itself every 100 ms
                    // until the reported pause time equals that show time.
                    if(null != mControlPanel && mFocus != -1){
                        if(mControlPanel.isPlayFin()){
                            ((MicroMovieActivity)mActivity).switchTheme();
                        }

                        if (!mControlPanel.isPause())
                            mControlPanel.ControlPause(true);
                        mControlPanel.drawScreenByTime(mShowTime.get(mFocus));
                        if(mControlPanel.getPauseTime() != (int)mShowTime.get(mFocus))
                            mHandler.sendEmptyMessageDelayed(11, 100);
                    }
                    break;
            }
        }
    };

    /**
     * Must be called before setInfo, which asks the control panel for its pause time without a
     * null check.
     */
    public void setControl(ControlPanel control) {
        mControlPanel = control;
    }

    public EditOrderCallback(Activity a) {
        mActivity = a;
    }

    /**
     * Lock that the loader's background thread and the UI thread both hold while they touch
     * mMediaItemList and the ROI and rotation lists.
     */
    private Object mObject = new Object();
    /**
     * For each grid position, the index of its element in the theme's ElementInfo list; in mode
     * 1002, appended extras get indexes from geteffectsize() upward.
     */
    private ArrayList<Integer> mImageMap = new ArrayList<>();

    /**
     * Items shown in the grid, filled by LoadingTask or copied from the grid in setView. The lists
     * that follow are per grid position: media info id, rotation, and ROI center x and y.
     */
    public ArrayList<MediaItem> mMediaItemList = new ArrayList<>();
    public ArrayList<Integer> mEffectInfoIdList = new ArrayList<>();
    public ArrayList<Integer> mOrientationList = new ArrayList<>();
    public ArrayList<Float> ROI_X = new ArrayList<>();
    public ArrayList<Float> ROI_Y = new ArrayList<>();
    /**
     * Tile edge starts as the longer screen side divided by this count; see switchAndSetGridView.
     */
    public int mMaxColumns = 7;
    public int mNumColumns = 0;
    public int mEdge = -1;
    private DynamicGridView mGridView;
    /**
     * Time the action mode was created; onDestroyActionMode reports the elapsed time.
     */
    private long ShowEditOrderTime = 0;
    /**
     * While true, setInfo keeps the origin snapshot and the focus from the time the mode was
     * entered.
     */
    private boolean isInActionMode = false;
    /**
     * Set by any drag, ROI change or photo swap; when it is set, Cancel opens the save/exit dialog
     * and does not just close.
     */
    private boolean isChange = false;
    /**
     * True from the start of a load until message 4; it keeps message 5 from dismissing the dialog
     * too early.
     */
    private boolean mLoading = false;
    private boolean mNeedUpdate = false;

    public void setIsInActionMode(boolean value) {
        isInActionMode = value;
    }

    public boolean getIsInActionMode() {
        return isInActionMode;
    }

    public boolean getIsChange() {
        return isChange;
    }

    public void setIsChange(boolean value) {
        isChange = value;
    }

    /**
     * Snapshot of every element's media info id and ROI center, taken by setInfo outside action
     * mode or supplied by restoreInfo. resetOrder writes it back, and menu_done compares against
     * it.
     */
    private int[] mOriginInfoIdList;
    private float[] mOriginROI_XList;
    private float[] mOriginROI_YList;
    /**
     * Copy of the theme's editor info taken in setInfo, used by resetOrder; mRestoreEditorInfo
     * holds one passed to restoreInfo until the next setInfo takes it.
     */
    private ImageEditorInfo mOriginEditorInfo;
    private ImageEditorInfo mRestoreEditorInfo;

    /**
     * Collects each element where CheckNoItem is false and CheckInCount is true. Its show time is
     * the summed sleep time of all earlier elements, counted or not, plus its own shown time: with
     * sleep times 2000 and 3000 and a shown time of 500, element 2 starts at 5500. Later steps
     * sort by show time and fill the per-position lists.
     */
    public void setInfo(Script mInputScript, MicroMovieOrder mInputMicroMovieOrder, ProcessGL mInputProcessGL) {
        mScript = mInputScript;
        mMediaInfo = ((MicroFilmImpl)mActivity.getApplication()).getMediaInfo();
        mMicroMovieOrder = mInputMicroMovieOrder;
        mProcessGL = mInputProcessGL;
        if (!isInActionMode) {
            // The arrays are resized only outside action mode, so calling setInfo again during the
            // mode keeps the snapshot taken when the mode was entered.
            mOriginInfoIdList = new int[mScript.geteffectsize()];
            mOriginROI_XList = new float[mScript.geteffectsize()];
            mOriginROI_YList = new float[mScript.geteffectsize()];
        }
        int mTime = 0;
        int mPauseTime = mControlPanel.getPauseTime();
        ArrayList<OrderInfo> mOrderInfo = new ArrayList<>();
        // In mode 1002, mGrayOut counts up from 0 once per collected element, which ends as the
        // number of script-backed positions.
        if (((MicroMovieActivity) mActivity).getMode() == 1002) {
            mGrayOut = 0;
        }
        for (int i = 0, l = 0; i < mScript.geteffectsize(); i++) {
            if (!mScript.CheckNoItem(i) && mScript.CheckInCount(i)) {
                OrderInfo mInfo = new OrderInfo();
                mInfo.mShowTime = mTime + mMicroMovieOrder.getOrderInfo(mScript.getThemeId()).get(i).effect.getShownTime();
                // For theme id 1116012128964L, the tenth collected element (l == 9) starts 500 ms
                // earlier; for the theme named "Family", collected positions 3, 4, 24 and 25 get
                // fixed start times. l counts only collected elements.
                if(mScript.getThemeId() == 1116012128964L && l == 9){
                    mInfo.mShowTime -= 500;
                }
                if(mScript.getThemeName(true).equals("Family")){
                    if(l == 3) mInfo.mShowTime = 13000;
                    if(l == 4) mInfo.mShowTime = 15000;
                    if(l == 24) mInfo.mShowTime = 63000;
                    if(l == 25) mInfo.mShowTime = 67000;
                }
                // Outside action mode: no focus and unfinished playback gives focus 0, finished
                // playback gives -1, and otherwise each later element moves the focus to the
                // element collected just before it once the pause time has reached that element's
                // show time.
                if (!isInActionMode) {
                    if(mFocus == -1 && !mControlPanel.isPlayFin()) {
                        mFocus = 0;
                    } else if(mControlPanel.isPlayFin()) {
                        mFocus = -1;
                    } else if(!mOrderInfo.isEmpty() && mPauseTime >= mOrderInfo.get(mOrderInfo.size()-1).mShowTime) {
                        mFocus = mOrderInfo.size() - 1;
                    }
                }
                mInfo.mOrderIndex = i;
                mInfo.mInfoID = mMicroMovieOrder.getOrderInfo(mScript.getThemeId()).get(i).InfoId;
                mInfo.mRoi_x = mMicroMovieOrder.getOrderInfo(mScript.getThemeId()).get(i).mCenterX;
                mInfo.mRoi_y = mMicroMovieOrder.getOrderInfo(mScript.getThemeId()).get(i).mCenterY;
                mOrderInfo.add(mInfo);
                if (((MicroMovieActivity) mActivity).getMode() == 1002) {
                    mGrayOut++;
                }
                l++;
            }
            // The snapshot covers every element, including the ones not shown in the grid.
            if (!isInActionMode) {
                mOriginInfoIdList[i] = mMicroMovieOrder.getOrderInfo(mScript.getThemeId()).get(i).InfoId;
                mOriginROI_XList[i] = mMicroMovieOrder.getOrderInfo(mScript.getThemeId()).get(i).mCenterX;
                mOriginROI_YList[i] = mMicroMovieOrder.getOrderInfo(mScript.getThemeId()).get(i).mCenterY;
            }
            // Advances by every element's sleep time, counted or not, so show times stay on the
            // theme's full timeline.
            mTime += mScript.getSleepTime(i);
        }

        // A restored editor info from restoreInfo takes precedence over a fresh copy and is used
        // only once. When the theme has no ImageEditorInfo, the NullPointerException leaves
        // mOriginEditorInfo null.
        if (null != mRestoreEditorInfo) {
            mOriginEditorInfo = mRestoreEditorInfo;
            mRestoreEditorInfo = null;
        } else {
            try {
                mOriginEditorInfo = mMicroMovieOrder.getImageEditorInfo(mScript.getThemeId()).copy();
            } catch (NullPointerException e) {
                Log.w("EditOrderCallback", "setInfo()...null ImageEditorInfo: "+e);
                mOriginEditorInfo = null;
            }
        }
        // Sorts ascending by start time; Collections.sort is stable, so elements with equal times
        // keep their collection order.
        Collections.sort(mOrderInfo, new Comparator<OrderInfo>() {
            @Override
            public int compare(OrderInfo c1, OrderInfo c2) {
                return Integer.valueOf(c1.mShowTime).compareTo(c2.mShowTime);
            }
        });
        // Rebuilds every per-position list together, so index i in each one describes the same
        // grid tile.
        mImageMap.clear();
        mShowTime.clear();
        mEffectInfoIdList.clear();
        ROI_X.clear();
        ROI_Y.clear();
        mOrientationList.clear();
        for (int i = 0; i < mOrderInfo.size(); i++) {
            mImageMap.add(mOrderInfo.get(i).mOrderIndex);
            mShowTime.add(mOrderInfo.get(i).mShowTime);
            mEffectInfoIdList.add(mOrderInfo.get(i).mInfoID);                                                 //record media info id
            ROI_X.add(mOrderInfo.get(i).mRoi_x);
            ROI_Y.add(mOrderInfo.get(i).mRoi_y);
            // Looks up the rotation in the media list by info id, so each collected info id must
            // be a valid media index.
            mOrientationList.add(mMediaInfo.get(mOrderInfo.get(i).mInfoID).getRotate());
            // In mode 1002 with a single media entry, only the first element is kept, so the grid
            // shows one tile.
            if (((MicroMovieActivity) mActivity).getMode() == 1002
                    && mMediaInfo.size() == 1) {
                break;
            }
        }
        mOrderInfo.clear();

        // Media entries not used by the script. With 12 media entries and mGrayOut 9, three extras
        // are appended using media 9 to 11, with show time -1 and element indexes geteffectsize()
        // to geteffectsize()+2.
        int grayNumber = ((MicroFilmImpl) mActivity.getApplication()).getMediaInfo().size() - mGrayOut;

        if (((MicroMovieActivity) mActivity).getMode() == 1002
                && grayNumber > 0) {
            for(int i=0; i<grayNumber; i++){
                mImageMap.add(mScript.geteffectsize() + i);
                mShowTime.add(-1);
                mEffectInfoIdList.add(mMediaInfo.get(mGrayOut+i).CountId);                                //record media info id
                ROI_X.add(mMediaInfo.get(mGrayOut+i).x);
                ROI_Y.add(mMediaInfo.get(mGrayOut+i).y);
                mOrientationList.add(mMediaInfo.get(mGrayOut+i).getRotate());
            }
        }
        // With a focus set, message 11 moves the preview to that element right away.
        if(mFocus != -1) {
            mHandler.sendEmptyMessageDelayed(11, 0);
        }
    }

    /**
     * Applies a crop result: updates the tile's center, marks the mapped ElementInfo (reached
     * through mImageMap) as ROI with the same center, recomputes its vertices and stores the list
     * back. An index of -1 or a grid without an adapter does nothing.
     */
    public void setROI(int adapter_index, float center_X, float center_Y) {
        if (mGridView!=null && mGridView.getAdapter()!=null && adapter_index!=-1) {
            isChange = true;
            ((MediaItem) mGridView.getAdapter().getItem(adapter_index)).x = center_X;
            ((MediaItem) mGridView.getAdapter().getItem(adapter_index)).y = center_Y;
            ArrayList<ElementInfo> mElementOrder = mMicroMovieOrder.getOrderInfo(mScript.getThemeId());
            ElementInfo mInfo = mElementOrder.get(mImageMap.get(adapter_index));
            //set by roi info
            mInfo.mIsROI = true;
            mInfo.mCenterX = center_X;
            mInfo.mCenterY = center_Y;
            mInfo.CalcTriangleVertices(mProcessGL);
            mMicroMovieOrder.setOrderInfo(mScript.getThemeId(), mElementOrder, false);
        }
    }

    /**
     * Replaces the photo at a grid position with a media entry. It resets the editor state for
     * that position and drops the cached bitmap and pending load for the mapped order, so the
     * image is rebuilt. The tile and, if the id differs, the ElementInfo are updated, then the
     * preview seeks again. Either index at -1 does nothing.
     */
    public void setSelectedPhoto(int adapter_index, int mediaInfo_index) {

        if (mGridView!=null && mGridView.getAdapter()!=null
            && adapter_index!=-1 && mediaInfo_index!=-1) {

            isChange = true;
            Log.d(TAG, "setSelectedPhoto: resetElement:"+adapter_index);
            // A theme without editor info throws NullPointerException inside the try below; it is
            // logged, and the tile and element are still updated.
            ImageEditorInfo imageEditorInfo = mMicroMovieOrder.getImageEditorInfo(mScript.getThemeId());
            try {
                imageEditorInfo.mImagePath.set(adapter_index, mMediaInfo.get(mediaInfo_index).getPath());
                imageEditorInfo.resetElement(adapter_index);
                int removeOrder = imageEditorInfo.mOrderMappingElementList.get(adapter_index);
                MicroFilmImpl app = ((MicroFilmImpl) mActivity.getApplication());
                // The cache entry keeps its key with a null value, while the pending task is
                // cancelled and its key removed.
                if(app.mImageCache.indexOfKey(removeOrder) >= 0){
                    app.mImageCache.put(removeOrder, null);
                }
                if(app.mImageTaskCache.get(removeOrder) != null){
                    app.mImageTaskCache.get(removeOrder).cancel();
                    app.mImageTaskCache.remove(removeOrder);
                }
            } catch (NullPointerException e) {
                Log.w(TAG, "setSelectedPhoto()...null ImageEditorInfo: "+e);
            }

            ((MediaItem) mGridView.getAdapter().getItem(adapter_index)).mEffectInfoId = mediaInfo_index;
            ((MediaItem) mGridView.getAdapter().getItem(adapter_index)).mImagePath = mMediaInfo.get(mediaInfo_index).getPath();
            ((MediaItem) mGridView.getAdapter().getItem(adapter_index)).x = mMediaInfo.get(mediaInfo_index).x;
            ((MediaItem) mGridView.getAdapter().getItem(adapter_index)).y = mMediaInfo.get(mediaInfo_index).y;
            ((MediaItem) mGridView.getAdapter().getItem(adapter_index)).mOrientation = mMediaInfo.get(mediaInfo_index).getRotate();
            // A thumbnail that fails to load, including with OutOfMemoryError, is printed and
            // leaves the tile's old thumbnail.
            try {
                ((MediaItem) mGridView.getAdapter().getItem(adapter_index)).mThumbnail = mMediaInfo.get(mediaInfo_index).getImage();
            } catch (Exception e){
                e.printStackTrace();
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            }
            ((BaseAdapter)mGridView.getAdapter()).notifyDataSetChanged();

            ArrayList<ElementInfo> mElementOrder = mMicroMovieOrder.getOrderInfo(mScript.getThemeId());
            // Only a different media id rewrites the element. Its size, face data, date and
            // location come from the media entry, and a center of -1 falls back to 0.5, 0.5 with
            // ROI turned off.
            if (mElementOrder.get(mImageMap.get(adapter_index)).InfoId != mediaInfo_index) {
                MediaInfo mMInfo = mMediaInfo.get(mediaInfo_index);
                ElementInfo mInfo = mElementOrder.get(mImageMap.get(adapter_index));
                mInfo.InfoId = mediaInfo_index;
                mInfo.mIsROI = false;
                mInfo.width = mMInfo.getImage().getWidth();
                mInfo.height = mMInfo.getImage().getHeight();
                mInfo.mFaceCount = mMInfo.mFaceCount;
                mInfo.mFBorder = mMInfo.mFBorder;
                mInfo.mDate = mMInfo.getDate();
                mInfo.mFaceRect = mMInfo.mFaceRect;
                float[] center = mMInfo.getCenterPos();
                if (center[0] != -1 && center[1] != -1) {
                    mInfo.mIsROI = mMInfo.mUseROI;
                    mInfo.mCenterX = center[0];
                    mInfo.mCenterY = center[1];
                    MediaItem item = (MediaItem) mGridView.getAdapter().getItem(adapter_index);
                    item.x = center[0];
                    item.y = center[1];
                } else {
                    mInfo.mIsROI = false;
                    mInfo.mCenterX = 0.5f;
                    mInfo.mCenterY = 0.5f;
                }
                if (mMInfo.mGeoInfo != null) {
                    mInfo.mLocation = mMInfo.mGeoInfo.getLocation();
                } else {
                    mInfo.mLocation = null;
                }
                mInfo.CalcTriangleVertices(mProcessGL);
            }
            // The list is stored back and the preview re-seeked even when the id was unchanged.
            mMicroMovieOrder.setOrderInfo(mScript.getThemeId(), mElementOrder, false);
            mHandler.sendEmptyMessageDelayed(11, 0);
        }
    }

    /**
     * When no update is pending and the grid has an adapter, it rebuilds the adapter from the
     * grid's current tiles on this thread and commits their order. Otherwise it copies the tiles'
     * ROI and rotation into the lists under the lock and starts LoadingTask.
     */
    public void setView() {
        switchAndSetGridView();

        if(!mNeedUpdate && (mGridView == null || mGridView.getAdapter() != null)) {
            mHandler.sendEmptyMessageDelayed(6, 0);

            mMediaItemList.clear();
            for (int i = 0; i < mGridView.getAdapter().getCount(); i++) {
                mMediaItemList.add((MediaItem) mGridView.getAdapter().getItem(i));
            }
            // The new adapter wraps the grid's existing items in their current order, so a reorder
            // survives the rebuild.
            mAdapter = new EditOrderAdapter(mActivity, mMediaItemList, mNumColumns);
            mAdapter.setFocus(mFocus);
            mAdapter.setGrayOut(mGrayOut);
            mGridView.setNumColumns(mNumColumns);

            mGridView.setAdapter(mAdapter);
            // An IndexOutOfBoundsException from the commit is printed and otherwise ignored.
            try {
                updateOrderWithAdapter();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // Same reveal-then-dismiss timing as message 4.
            mHandler.sendEmptyMessageDelayed(8, 400);
            mHandler.sendEmptyMessageDelayed(5, 500);
        } else {
            if (mGridView!=null && mGridView.getAdapter()!=null && !mNeedUpdate) {
                synchronized (mObject) {
                    ROI_X.clear();
                    ROI_Y.clear();
                    mOrientationList.clear();
                    for (int i = 0; i < mGridView.getAdapter().getCount(); i++) {
                        // Only tiles with an image path are copied, so these lists can end up
                        // shorter than the grid.
                        if (((MediaItem) mGridView.getAdapter().getItem(i)).mImagePath != null) {
                            mOrientationList.add(((MediaItem) mGridView.getAdapter().getItem(i)).mOrientation);
                            ROI_X.add(((MediaItem) mGridView.getAdapter().getItem(i)).x);
                            ROI_Y.add(((MediaItem) mGridView.getAdapter().getItem(i)).y);
                        }
                    }
                }
            }
            // Set before the loader starts, so message 5 keeps the dialog up until LoadingTask
            // posts message 4.
            mLoading = true;
            mRunnable = createRunnable();
            mRunnable.run();
        }
    }

    /**
     * Starts a load only when the grid has no adapter yet or an update is pending; otherwise the
     * grid keeps its current adapter.
     */
    public void InitialView() {
        switchAndSetGridView();
        if( (mGridView !=null && mAdapter == null )|| mNeedUpdate) {
            mLoading = true;
            mRunnable = createRunnable();
            mRunnable.run();
        }
    }

    /**
     * Swaps the function layout for the order layout, works out the column count and tile edge for
     * the orientation, and sets the grid's drag, drop and click listeners.
     */
    private void switchAndSetGridView() {
        (mActivity.findViewById(R.id.asus_micromovie_function_layout)).setVisibility(View.INVISIBLE);
        (mActivity.findViewById(R.id.asus_micromovie_order_layout)).setVisibility(View.VISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        (mActivity.getWindowManager().getDefaultDisplay()).getMetrics(metrics);

        // Portrait: 1080x1920 with 24 px padding gives edge 1920/7 = 274, columns (1080-48)/274 =
        // 3, and the edge is then widened to 1032/3 = 344 to fill the width. Landscape always uses
        // two columns, each half of the function layout's measured width minus padding.
        mEdge = Math.max(metrics.widthPixels, metrics.heightPixels) / mMaxColumns;

        if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mNumColumns = (int)((float)(Math.min(metrics.widthPixels, metrics.heightPixels)
                    - mActivity.getResources().getDimensionPixelSize(R.dimen.preview_portrait_padding) * 2) / (float)mEdge);
            mEdge = (int)((float)(Math.min(metrics.widthPixels, metrics.heightPixels)
                    - mActivity.getResources().getDimensionPixelSize(R.dimen.preview_portrait_padding) * 2) / (float)mNumColumns);
        } else {
            mNumColumns = 2;
            (mActivity.findViewById(R.id.asus_micromovie_function_layout)).measure(0,0);
            int columnWidth = (mActivity.findViewById(R.id.asus_micromovie_function_layout)).getMeasuredWidth()
                    - mActivity.getResources().getDimensionPixelSize(R.dimen.preview_portrait_padding)*2;
            mEdge = columnWidth / mNumColumns;
        }
        mGridView = (DynamicGridView) mActivity.findViewById(R.id.asus_micromovie_order_gridview);
        // Puts back the current adapter, which is null until the first load finishes.
        mGridView.setAdapter(mAdapter);
        mGridView.setNumColumns(mNumColumns);

        mGridView.setZoomSize(1.2f);
        //drop listener
        mGridView.setOnDropListener(new DynamicGridView.OnDropListener() {
            // After a drop: clears GL data, leaves edit mode, pulls a focus that landed in the
            // gray area back to the start position (or 0 if that was gray too), moves the editor
            // state from mStart to mFocus and commits the order. With mGrayOut 9, a drag from 2 to
            // 10 leaves focus at 2.
            @Override
            public void onActionDrop() {
                mProcessGL.clearProcessData();
                mGridView.stopEditMode();
                if(mGrayOut != -1 && mFocus >= mGrayOut){
                    Log.e(TAG, "mGrayOut: "+mGrayOut+", mFocus: "+mFocus+", mStart: "+mStart);
                    if(mStart >= mGrayOut){
                        mFocus = 0;
                    } else {
                        mFocus = mStart;
                    }
                }
                ((EditOrderAdapter) mGridView.getAdapter()).setFocus(mFocus);
                ((EditOrderAdapter) mGridView.getAdapter()).setGrayOut(mGrayOut);
                // Reveals the grid half a second after the drop.
                mHandler.sendEmptyMessageDelayed(8, 500);
                ImageEditorInfo editorInfo = mMicroMovieOrder.getImageEditorInfo(mScript.getThemeId());
                try {
                    editorInfo.transferElement(mStart, mFocus);
                } catch (NullPointerException e) {
                    Log.w(TAG, "switchAndSetGridView()...null ImageEditorInfo: "+e);
                }
                updateOrderWithAdapter();
            }
        });

        mGridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                Log.d(TAG, "drag started at position " + position);
                mStart = position;
                mFocus = position;
                if(null != mControlPanel && position != -1) {
                    if(mControlPanel.isPlayFin()) {
                        ((MicroMovieActivity) mActivity).switchTheme();
                    }
                    if (!mControlPanel.isPause())
                        mControlPanel.ControlPause(true);
                    mControlPanel.drawScreenByTime(mShowTime.get(position));
                }
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                Log.d(TAG, String.format("drag item position changed from %d to %d", oldPosition, newPosition));
                if(!isChange) {
                    isChange = true;
                }
                mFocus = newPosition;
            }
        });

        //click listener
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "startEditMode...");
                if(((MicroMovieActivity) mActivity).getMode() == 1002 && mMediaInfo.size() ==1)
                    return false;
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Clip", "Adjust sequence", null);
                if(mFocus != -1) {
                    mFocus = -1;
                    ((EditOrderAdapter) mGridView.getAdapter()).setFocus(mFocus);
                    ((EditOrderAdapter) mGridView.getAdapter()).setGrayOut(mGrayOut);
                }

                mGridView.startEditMode(position);
                return true;
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mGrayOut != -1 && position >= mGrayOut) {
                    return ;
                }
                if(mFocus != position) {
                    mFocus = position;
                    mAdapter.setFocus(mFocus);
                    mAdapter.setGrayOut(mGrayOut);
                    mAdapter.notifyDataSetChanged();
                    mHandler.sendEmptyMessageDelayed(11, 0);
                } else {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Clip", "Adjust display area", null);
                    MediaItem item = (MediaItem) mGridView.getAdapter().getItem(position);
                    ImageEditorInfo editorInfo = mMicroMovieOrder.getImageEditorInfo(mScript.getThemeId());
                    ElementInfo elementInfo = mMicroMovieOrder.getOrderInfo(mScript.getThemeId()).get(item.mIndex);
                    boolean isNeedShowAim;
                    Intent it = new Intent(mActivity, CropImageActivity.class);
                    try {
                        it.putExtra("theme_id", mScript.getThemeId());
                        it.putExtra("adapter_index", position);
                        it.putExtra("element_index", elementInfo.order);
                        it.putExtra("media_info_id", elementInfo.InfoId);
                        it.putExtra("image_path", item.mImagePath);
                        // The last transition's shader id sets is_show_aim: true for 2089 and
                        // 2090, false for all others.
                        int transIndex = elementInfo.effect.getWorkTotalCount() - 1;
                        int shader = elementInfo.effect.getTrans(transIndex).getShader();
                        switch(shader) {
                            case 2089:
                            case 2090:
                                isNeedShowAim = true;
                                break;
                            default:
                                isNeedShowAim = false;
                                break;
                        }
                        it.putExtra("is_show_aim", isNeedShowAim);

                        // Theme ratio 0 multiplies the texture scale ratios by 16 and 9, ratio 1
                        // by 4 and 3, so 1.0 and 1.0 become 16 and 9 under ratio 0. Shaders 2057,
                        // 2058, 2073 and 2076 force both to 1.
                        float currentScaleRatioW = elementInfo.effect.getTextureWidthScaleRatio();
                        float currentScaleRatioH = elementInfo.effect.getTextureHightScaleRatio();
                        if (mScript.getThemeRatio() == 0) {
                            currentScaleRatioW = currentScaleRatioW * 16;
                            currentScaleRatioH = currentScaleRatioH * 9;
                        } else if (mScript.getThemeRatio() == 1) {
                            currentScaleRatioW = currentScaleRatioW * 4;
                            currentScaleRatioH = currentScaleRatioH * 3;
                        }
                        switch (shader) {
                            case 2057:
                            case 2058:
                            case 2073:
                            case 2076:
                                currentScaleRatioW = 1;
                                currentScaleRatioH = 1;
                        }
                        it.putExtra("current_effect_ratio", new float[]{currentScaleRatioW, currentScaleRatioH});

                        // Without editor info, a NullPointerException stops the extras here; it is
                        // logged, and the activity still starts with the extras added so far.
                        it.putExtra("is_fit_selected", editorInfo.mIsFitBtnSelected.get(position));
                        it.putExtra("background_color_index", editorInfo.mColorButtonIndex.get(position));
                        it.putExtra("blur_bar_progress", editorInfo.mBlurProgress.get(position));
                        it.putExtra("is_blur_mode", editorInfo.mIsBlurMode.get(position));
                        it.putExtra("is_state_changed", editorInfo.mIsStateChanged.get(position));

                        float lastEffectRatioW = editorInfo.mEffectRatioW.get(position);
                        float lastEffectRatioH = editorInfo.mEffectRatioH.get(position);
                        it.putExtra("last_effect_ratio", new float[]{lastEffectRatioW, lastEffectRatioH});
                        float aimX, aimY;
                        // A zero effect ratio means no earlier crop state, so the aim comes from
                        // the tile's center, with a negative value replaced by 0.5.
                        if (lastEffectRatioW == 0 || lastEffectRatioH == 0) {
                            aimX = item.x<0? 0.5f:item.x;
                            aimY = item.y<0? 0.5f:item.y;
                        } else {
                            aimX = editorInfo.mAimRatioX.get(position);
                            aimY = editorInfo.mAimRatioY.get(position);
                        }
                        it.putExtra("aim_x", aimX);
                        it.putExtra("aim_y", aimY);
                        it.putExtra("image_rotation_info", item.mOrientation);
                        it.putExtra("image_center_pos", new float[]{editorInfo.mRelativeImgCenterPosX.get(position), editorInfo.mRelativeImgCenterPosY.get(position)});
                        it.putExtra("image_scale", new float[]{editorInfo.mRelativeImgScaleX.get(position), editorInfo.mRelativeImgScaleY.get(position)});
                        it.putExtra("image_rotate_angle", editorInfo.mRelativeImgRotateAngle.get(position));
                    } catch (NullPointerException e) {
                        Log.w(TAG, "onItemClick...null ImageEditorInfo: "+e);
                    }
                    mActivity.startActivityForResult(it, 6);
                }
            }
        });
    }

    /**
     * Commits the grid order to the theme. mImageMap holds the element index per position from
     * before the move, and each tile carries its own element index in mIndex. Old map [0,1,2] with
     * tile A dragged from 0 to 2 gives tiles B,C,A, so the new slots 0,1,2 take elements 1,2,0.
     * Afterwards the tiles' mIndex and mImageMap are back to the per-position map.
     */
    private void updateOrderWithAdapter() {
        ArrayList<Integer> mImageMap_new = new ArrayList<>();
        mImageMap_new = (ArrayList<Integer>)mImageMap.clone();
        mImageMap.clear();
        //update edit order image map
        for (int i = 0; i < mGridView.getAdapter().getCount(); i++) {
                mImageMap.add(((MediaItem) mGridView.getAdapter().getItem(i)).mIndex);
                ((MediaItem) mGridView.getAdapter().getItem(i)).mIndex = mImageMap_new.get(i);
        }

        ArrayList<ElementInfo> mElementOrder = mMicroMovieOrder.getOrderInfo(mScript.getThemeId());
        ArrayList<ElementInfo> mNewElementOrder = new ArrayList<>();
        for (int i = 0, j =0; i < mElementOrder.size(); i++) {
            if (!mScript.CheckNoItem(i) && mScript.CheckInCount(i)) {

                // The position that held element i before the move; the element now sitting at
                // that position takes slot i.
                int mImageMap_index_old = mImageMap_new.indexOf(i);
                    // In mode 1002, slot i keeps its element and effect but takes the photo of the
                    // tile at collected position j.
                    if (((MicroMovieActivity) mActivity).getMode() == 1002) {
                        MediaInfo mMInfo = ((MicroFilmImpl) mActivity.getApplication())
                                .getMediaInfo().get(((MediaItem) mGridView.getAdapter().getItem(j)).mEffectInfoId);
                        ElementInfo mInfo = mElementOrder.get(i);
                        mInfo.InfoId = mMInfo.CountId;
                        int resultBitmapWidth = mMInfo.getImage().getWidth();
                        int resultBitmapHeight = mMInfo.getImage().getHeight();
                        ImageEditorInfo imageEditorInfo =
                                ((MicroMovieActivity)mActivity).mMicroMovieOrder.getImageEditorInfo(mScript.getThemeId());
                        if(null != imageEditorInfo) {
                            int photoIndex = imageEditorInfo.mOrderMappingElementList.indexOfValue(mInfo.order);
                            if(photoIndex >= 0) {
                                float effectRatioW = imageEditorInfo.mEffectRatioW.get(photoIndex);
                                float effectRatioH = imageEditorInfo.mEffectRatioH.get(photoIndex);
                                // A saved effect ratio sizes the bitmap: the larger side is set to
                                // ImagemaxEdge and the other side scaled to match. An odd width
                                // loses one pixel, and so does the height, so a width of 751
                                // becomes 750.
                                if(effectRatioW != 0 && effectRatioH != 0) {
                                    if(effectRatioW > effectRatioH) {
                                        resultBitmapWidth = ((MicroFilmImpl) mActivity.getApplication()).ImagemaxEdge;
                                        resultBitmapHeight = (int)(resultBitmapWidth*effectRatioH/effectRatioW);
                                    } else {
                                        resultBitmapHeight = ((MicroFilmImpl) mActivity.getApplication()).ImagemaxEdge;
                                        resultBitmapWidth = (int)(resultBitmapHeight*effectRatioW/effectRatioH);
                                    }
                                    if(resultBitmapWidth%2 != 0) {
                                        resultBitmapWidth--;
                                        resultBitmapHeight--;
                                    }
                                }
                            }
                        }
                        mInfo.width = resultBitmapWidth;
                        mInfo.height = resultBitmapHeight;
                        mInfo.mFaceCount = mMInfo.mFaceCount;
                        mInfo.mFBorder = mMInfo.mFBorder;
                        mInfo.mDate = mMInfo.getDate();
                        mInfo.mFaceRect = mMInfo.mFaceRect;
                        // A tile center of -1 means none, which turns ROI off and centers at 0.5,
                        // 0.5.
                        if (((MediaItem) mGridView.getAdapter().getItem(j)).x != -1 && ((MediaItem) mGridView.getAdapter().getItem(j)).y != -1) {
                            mInfo.mIsROI = true;
                            mInfo.mCenterX = ((MediaItem) mGridView.getAdapter().getItem(j)).x;
                            mInfo.mCenterY = ((MediaItem) mGridView.getAdapter().getItem(j)).y;
                        } else {
                            mInfo.mIsROI = false;
                            mInfo.mCenterX = 0.5f;
                            mInfo.mCenterY = 0.5f;
                        }
                        if (mMInfo.mGeoInfo != null) {
                            mInfo.mLocation = mMInfo.mGeoInfo.getLocation();
                        } else {
                            mInfo.mLocation = null;
                        }
                        mInfo.CalcTriangleVertices(mProcessGL);
                        mNewElementOrder.add(i, mInfo);
                    } else {
                        mNewElementOrder.add(i, mElementOrder.get(mImageMap.get(mImageMap_index_old)));
                        mNewElementOrder.get(i).order = i;
                    }
                j++;
            } else {
                // Uncounted or empty elements stay in their own slot.
                mNewElementOrder.add(i, mElementOrder.get(i));
            }
        }
        // Puts back the per-position map held from before the move, which matches the tiles' reset
        // mIndex values.
        mImageMap.clear();
        mImageMap = mImageMap_new;

        // The script recomputes element timing for the new order before it is stored; then message
        // 10 replays the theme and 11 seeks to the focus.
        mNewElementOrder = mScript.setElementInfoTime(mNewElementOrder, this.mProcessGL);
        mMicroMovieOrder.setOrderInfo(mScript.getThemeId(), mNewElementOrder, false);
        isWaitUpdateOrder = true;
        mHandler.sendEmptyMessageDelayed(10, 0);
        mHandler.sendEmptyMessageDelayed(11, 0);
    }

    /**
     * Running the runnable cancels any earlier loader in two ways: AsyncTask cancel and the task's
     * own flag, which onPreExecute and onPostExecute also check. It then starts a fresh one on the
     * shared pool executor.
     */
    private Runnable createRunnable() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mLoadingTask != null) {
                    mLoadingTask.cancel(true);
                    mLoadingTask.Cancel();
                    mLoadingTask = null;
                }
                mLoadingTask = new LoadingTask();
                mLoadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        return runnable;
    }

    /**
     * Returning false tells the framework the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.e(TAG, "onPrepareActionMode");
        return false;
    }

    /**
     * Reports how long the mode was open, swaps the layouts back, resets the flags, focus,
     * adapter, lists and tutorial. It leaves the origin snapshot and mOriginEditorInfo alone, so
     * resetOrder still works after the mode ends.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.e(TAG, "onDestroyActionMode");
        AsusTracker.sendTimes(MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action", "Edit Clip", System.currentTimeMillis() - ShowEditOrderTime);
        (mActivity.findViewById(R.id.asus_micromovie_function_layout)).setVisibility(View.VISIBLE);
        (mActivity.findViewById(R.id.asus_micromovie_order_layout)).setVisibility(View.INVISIBLE);

        ((MicroMovieActivity)mActivity).clearEditState();

        isInActionMode = false;
        isChange = false;
        mLoading = false;
        mNeedUpdate = false;

        mFocus = -1;

        if(mGridView != null) {
            if(mGridView.isEditMode())
                mGridView.stopEditMode();

            if(mGridView.getAdapter() != null) {
                ((EditOrderAdapter) mGridView.getAdapter()).onDestroy();
            }
        }
        mMediaItemList.clear();

        if(mAdapter != null) {
            mAdapter.clear();
            mAdapter = null;
        }
        mImageMap.clear();
        mShowTime.clear();

        mEffectInfoIdList.clear();
        mOrientationList.clear();

        ROI_X.clear();
        ROI_Y.clear();

        if(null != mTutorial) {
            mTutorial.dismiss();
            mTutorial.clearTutorialView();
            mTutorial = null;
        }
    }

    /**
     * Records the start time used for the duration report and begins the first load.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.asus_addremove_menu, menu);
        ShowEditOrderTime = System.currentTimeMillis();
        InitialView();
        return true;
    }

    /**
     * Cancel with changes opens the save/exit dialog, which is left to finish the mode. Cancel
     * without changes pauses, draws frame -1 and finishes. Done commits and replays.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_cancel:
                if(this.isChange) {
                    ((MicroMovieActivity)mActivity).showSaveExitDialog(mode);
                } else {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Clip", "Cancel", null);
                    if(null != mControlPanel && !mControlPanel.isPlayFin()) {
                        if(!mControlPanel.isPause())
                            mControlPanel.ControlPause(true);
                        mControlPanel.drawScreenByTime(-1);
                    }
                    mode.finish();
                }
                break;
            case R.id.menu_done:
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Clip", "OK", null);

                //check order status, mark it user defined when changed.
                if(null != mScript) {
                    // Any position whose media id differs from the snapshot sets order type 2; the
                    // loop indexes the snapshot by the new list's length, so the snapshot must be
                    // at least that long.
                    int[] newOrderList = mMicroMovieOrder.getOrderList(mScript.getThemeId());
                    if (newOrderList != null) {
                        for (int i = 0; i < newOrderList.length; i++) {
                            if (newOrderList[i] != mOriginInfoIdList[i]) {
                                mMicroMovieOrder.setOrderType(mScript.getThemeId(), 2);
                                break;
                            }
                        }
                    }
                }


                // In mode 1002, the app's media list is replaced by the tiles' media in grid
                // order, each carrying its tile's ROI. The order list is then reset to ids 0..n-1,
                // which match that new order.
                if(1002 == ((MicroMovieActivity)mActivity).getMode()
                        && null != mGridView && null != mGridView.getAdapter() && mGridView.getAdapter().getCount() != 0){
                    ArrayList<MediaInfo> mMediaInfoList = new ArrayList<>();
                    int[] infoId = new int[mGridView.getAdapter().getCount()];
                    float[] ROI_X = new float[mGridView.getAdapter().getCount()];
                    float[] ROI_Y = new float[mGridView.getAdapter().getCount()];
                    for (int i = 0; i < mGridView.getAdapter().getCount(); i++) {
                        infoId[i] = i;
                        ROI_X[i] = ((MediaItem) mGridView.getAdapter().getItem(i)).x;
                        ROI_Y[i] = ((MediaItem) mGridView.getAdapter().getItem(i)).y;
                        MediaInfo mMediaInfo = ((MicroFilmImpl) mActivity.getApplication())
                                .getMediaInfo().get(((MediaItem) mGridView.getAdapter().getItem(i)).mEffectInfoId);
                        mMediaInfo.setROI(ROI_X[i], ROI_Y[i]);
                        mMediaInfoList.add(mMediaInfo);
                    }
                    ((MicroFilmImpl) mActivity.getApplication()).replaceMediaInfo(mMediaInfoList);
                    ((MicroFilmImpl) mActivity.getApplication()).rescandata();
                    ((MicroFilmImpl) mActivity.getApplication()).setCountId();
                    ((MicroMovieActivity)mActivity).updateFileList();
                    resetOrder(infoId, ROI_X, ROI_Y);
                }

                mControlPanel.RePlayTheme();
                mode.finish();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Puts back the order list, ROI centers and editor info captured by setInfo or restoreInfo.
     */
    public void resetOrder() {
        mMicroMovieOrder.removeOrderList(mScript.getThemeId());
        mMicroMovieOrder.setOrderList(mScript.getThemeId(), mOriginInfoIdList, mOriginROI_XList, mOriginROI_YList);
        mMicroMovieOrder.setImageEditorInfo(mScript.getThemeId(), mOriginEditorInfo);
    }

    /**
     * Replaces the theme's order list with the given ids and centers; all three arrays are indexed
     * by element.
     */
    public void resetOrder(int[] infoId, float[] ROI_X, float[] ROI_Y){
        mMicroMovieOrder.removeOrderList(mScript.getThemeId());
        mMicroMovieOrder.setOrderList(mScript.getThemeId(), infoId, ROI_X, ROI_Y);
    }

    /**
     * Returns the snapshot array itself, not a copy; restoreInfo accepts the same three arrays.
     */
    public int[] saveMediaInfoIdList(){
        return mOriginInfoIdList;
    }

    public float[] saveROI_X(){
        return mOriginROI_XList;
    }

    public float[] saveROI_Y(){
        return mOriginROI_YList;
    }

    /**
     * Copies the ids and centers element by element, so both ROI arrays must be at least as long
     * as the id list. setInfo overwrites them unless isInActionMode is true, and it takes the
     * editor info on its next run.
     */
    public void restoreInfo(int[] MediaInfoIdList, float[] mROI_X, float[] mROI_Y, ImageEditorInfo originEditorInfo) {
        mOriginInfoIdList = new int[MediaInfoIdList.length];
        mOriginROI_XList = new float[MediaInfoIdList.length];
        mOriginROI_YList = new float[MediaInfoIdList.length];

        for(int i=0; i<MediaInfoIdList.length; i++){
            mOriginInfoIdList[i] = MediaInfoIdList[i];
            mOriginROI_XList[i] = mROI_X[i];
            mOriginROI_YList[i] = mROI_Y[i];
        }

        mRestoreEditorInfo = originEditorInfo;
    }

    public int getFocus() {
        return mFocus;
    }

    public void setFocus(int focus) {
        mFocus = focus;
    }

    /**
     * Posts message 6 so the tutorial is built on the handler's thread.
     */
    public void showTutorial() {
        mHandler.sendEmptyMessageDelayed(6, 0);
    }

    /**
     * Reads the flag from the preferences that message 6 stored. Before that the field is null,
     * the NullPointerException is caught, and the result is true; other modes also give true.
     */
    public boolean isShowTutorial() {
        boolean isShowTutorial = true;

        try {
            if (((MicroMovieActivity)mActivity).getMode() == 1001) {
                isShowTutorial = mSharePrefs.getBoolean("order-tutorial-flag", true);
            } else if (((MicroMovieActivity)mActivity).getMode() == 1002) {
                isShowTutorial = mSharePrefs.getBoolean("order-slideshow-tutorial-flag", true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            isShowTutorial = true;
        }

        return isShowTutorial;
    }

    public ImageEditorInfo getOriginEditorInfo(){
        return mOriginEditorInfo;
    }

    public ImageEditorInfo getRestoreEditorInfo() {
        return mRestoreEditorInfo;
    }

    /**
     * onPreExecute shows the dialog and tutorial, hides the grid and clears the items.
     * doInBackground builds one MediaItem per list entry under the lock. onPostExecute installs a
     * new adapter and posts message 4 to end loading.
     */
    private class LoadingTask extends AsyncTask<Void, Void, Boolean> {
        private boolean isCancel = false;

        public void Cancel() {
            isCancel = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e(TAG, "onPreExecute...");
            // A cancelled task or a destroyed activity stops before any UI message is posted.
            if (isCancelled() || isCancel ||
                mActivity.isDestroyed()) return;
            mHandler.sendEmptyMessageDelayed(3, 0);
            mHandler.sendEmptyMessageDelayed(6, 0);
            mHandler.sendEmptyMessageDelayed(9, 0);

            synchronized (mObject) {
                mMediaItemList.clear();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled() || isCancel || mActivity.isDestroyed()) return false;

            synchronized (mObject) {
                Log.e(TAG, "doInBackground...");
                //update order_list
                for (int i = 0; i < mEffectInfoIdList.size(); i++) {
                    MediaItem item = new MediaItem();
                    item.mEffectInfoId = mEffectInfoIdList.get(i);
                    item.mImagePath = mMediaInfo.get(item.mEffectInfoId).getPath();
                    item.mOrientation = mOrientationList.get(i);
                    try {
                        item.mThumbnail = mMediaInfo.get(item.mEffectInfoId).getImage();
                    } catch (Exception e){
                        e.printStackTrace();
                    } catch (OutOfMemoryError e){
                        e.printStackTrace();
                    }
                    if (item.mEffectInfoId != -1 && item.mThumbnail != null) {
                        item.mIndex = mImageMap.get(i);
                        item.x = ROI_X.get(i);
                        item.y = ROI_Y.get(i);
                        mMediaItemList.add(item);
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (isCancelled() || isCancel ||
                mActivity.isDestroyed()) return;
            synchronized (mObject) {
                mAdapter = new EditOrderAdapter(mActivity, mMediaItemList, mNumColumns);
                mAdapter.setFocus(mFocus);
                mAdapter.setGrayOut(mGrayOut);
                // Selects the focused position before the adapter is set.
                mGridView.setSelection(mFocus);
                mGridView.setNumColumns(mNumColumns);
                mGridView.setAdapter(mAdapter);
                ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
            }

            // Message 4 clears mLoading, then reveals the grid and dismisses the dialog.
            mHandler.sendEmptyMessageDelayed(4, 0);
        }
    }
}
