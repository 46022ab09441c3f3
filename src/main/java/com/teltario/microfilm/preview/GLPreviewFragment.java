/*
 * Hosts the activity's shared movie preview inside a fragment. onCreateView inflates the layout,
 * computes a target preview size and puts a sized placeholder into the preview frame. When the
 * enter animation ends, or at once when mEnterAnimation is false, addPreview moves the activity's
 * preview view into that frame and registers a layout listener. That listener calls
 * SetupMicroView, which removes the placeholder, recomputes the size from the multi-window ratio,
 * orientation and screen ratio, and sizes or attaches the surface view. onDestroy empties the
 * player and, unless the activity is finishing, asks it to reset its view.
 */
package com.teltario.microfilm.preview;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.mydraft.DraftUtils;
import com.teltario.microfilm.util.MultiWindowUtils;

public class GLPreviewFragment extends Fragment {

    protected ViewGroup mFragView;
    protected RelativeLayout mPreview;
    /**
     * Surface view taken from the activity in addPreview; SetupMicroView reads it and runs only
     * from the listener that addPreview registers.
     */
    protected MicroMovieSurfaceView mMicroView = null;
    /**
     * Target preview size in pixels, set by prepareToCalculatePreviewSize or calculatePreviewSize
     * and then adjusted by SetupMicroView for the screen ratio.
     */
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Lock held only around the listener's setup work.
     */
    private Object mAttachView = new Object();
    /**
     * False until SetupMicroView has sized the player once; while false, setup runs even when
     * sizes are zero or unchanged.
     */
    private boolean mIsSetView = false;
    /**
     * No code in this class sets it; when true, the preview is attached only after the enter
     * animation ends.
     */
    boolean mEnterAnimation = false;

	View.OnLayoutChangeListener mPreviewOnLayoutChangeListener = new View.OnLayoutChangeListener() {

	    @Override
	    public void onLayoutChange(View v, int left, int top, int right, int bottom,
	    int leftWas, int topWas, int rightWas, int bottomWas) {
	        // && binds tighter than ||, so setup runs either when the preview has a non-zero size
	        // that differs from the last target, or whenever setup has not yet completed.
	        if ((v.getWidth() != 0 && v.getHeight() != 0)
	                && ( mViewWidth != v.getWidth() || mViewHeight != v.getHeight() ) || !mIsSetView){
	            synchronized (mAttachView) {
	                SetupMicroView(MicroMovieActivity.mScreenRatio);
	                // The listener removes itself after running setup, so later layout changes do
	                // not resize the preview again.
	                mPreview.removeOnLayoutChangeListener(mPreviewOnLayoutChangeListener);
	            }
	        }
	    }
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragView = (ViewGroup)onSetupContentView(inflater, container, savedInstanceState);

        // Computes the target size now so the placeholder can be given it before the real preview
        // exists.
        prepareToCalculatePreviewSize();

		MicroMovieActivity activity = (MicroMovieActivity) getActivity();
        // placeholder that reserves the preview area until the real preview is attached
        View fakeView = new View(activity);
        fakeView.setTag("fake_view");
        ViewGroup previewFrame = (ViewGroup) mFragView.findViewById(R.id.preview_frame);

        if(previewFrame != null) {
            // The placeholder also covers the activity's control bar; when that reports less than
            // 1 px, a dimension resource is used instead.
            int offset = activity.getControlButtomHeight();
            if(offset < 1)
                offset = (int)getResources().getDimension(R.dimen.fake_view_offset_height);
            int marginOffset = (int)getResources().getDimension(R.dimen.fake_view_margin);

            // E.g. a 1080x607 target with a 150 px offset and a 12 px margin reserves 1080x769 px.
            previewFrame.addView(fakeView, mViewWidth,
                    mViewHeight + offset + marginOffset);
        }

        // Consuming every touch keeps touches on this fragment from reaching views beneath it.
        mFragView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }});

        return mFragView;
    }

    /**
     * The returned root is searched for R.id.preview_frame, which receives the placeholder and
     * later the preview.
     */
    protected View onSetupContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (ViewGroup)inflater.inflate(R.layout.fragment_glpreview_page, container, false);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim = super.onCreateAnimator(transit, enter, nextAnim);
        // Only entering transitions attach the preview; exit transitions return the superclass
        // animator unchanged.
        if(enter) {
            if(mEnterAnimation) {
                // With no animator supplied, a default open animator is loaded so the preview
                // still moves in only after an animation ends.
                if(anim == null)
                    anim = AnimatorInflater.loadAnimator(this.getActivity(), R.animator.activity_open_enter);

                if(anim != null) {
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            addPreview();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                }
            } else
                addPreview();
        }
        return anim;
    }

	/**
	 * Moves the activity's preview into this fragment: removePreview detaches it first, since a
	 * view can have only one parent.
	 */
	private void addPreview() {
		MicroMovieActivity activity = (MicroMovieActivity) this.getActivity();
		if (activity != null) {
			mPreview = (RelativeLayout) activity.getPreview();
			if(mPreview != null) {
				activity.removePreview();

				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
	            					RelativeLayout.LayoutParams.WRAP_CONTENT);
	   			RelativeLayout player = (RelativeLayout) mPreview.findViewById(R.id.micromovie_player);
	   			player.setLayoutParams(layoutParam);
	   			RelativeLayout controlPanel = (RelativeLayout) mPreview.findViewById(R.id.micromovie_control_panel);
	   			// 15 dp in pixels, e.g. 45 px at density 3; the right padding is minus half of
	   			// that, -22 px at that density.
	   			int padding = (int)(15 * getActivity().getResources().getDisplayMetrics().density);
	   			controlPanel.setPadding(padding, 0, -(padding/2), 0);
				ViewGroup previewFrame = (ViewGroup) mFragView.findViewById(R.id.preview_frame);
				mPreview.setLayoutParams(layoutParam);
				previewFrame.addView(mPreview);

	            // The listener runs SetupMicroView once the preview has been laid out in its new
	            // frame.
	            mPreview.addOnLayoutChangeListener(mPreviewOnLayoutChangeListener);
	            mMicroView = activity.mMicroView;
			}
        }
	}

    /**
     * Repeats the listener's test, but on the surface view's own size, so setup is skipped when
     * nothing changed after the first pass.
     */
    private void SetupMicroView(int screenratio) {

        int previewW = mMicroView.getWidth();
        int previewH = mMicroView.getHeight();

        if ((previewW != 0 && previewH != 0)
                && ( mViewWidth != previewW || mViewHeight != previewH ) || !mIsSetView) {
            // remove the fake view
            ViewGroup previewFrame = (ViewGroup) mFragView.findViewById(R.id.preview_frame);
            if(previewFrame != null){
                View fakeView = previewFrame.findViewWithTag("fake_view");
                if(fakeView != null)
                    previewFrame.removeView(fakeView);
            }

            // Recomputes the base size on each pass so a screen-ratio adjustment never stacks on
            // an earlier one.
            prepareToCalculatePreviewSize();

            // Ratio 2 makes the preview square and ratio 1 makes it 4:3, both from the base
            // height; other values keep the base size. E.g. height 607 gives width 607 or 809.
            if (screenratio == 2) {
                mViewWidth = mViewHeight;
            } else if (screenratio == 1) {
                float ratio = (float) 4 / (float) 3;
                mViewWidth = (int) (mViewHeight * ratio);
            }
            Log.d("GLPreviewFragment" , "mViewWidth: " + mViewWidth +", mViewHeight: " + mViewHeight);
            RelativeLayout mPlayer = ( RelativeLayout ) mPreview.findViewById( R.id.micromovie_player );
            // If the player already holds a child, only its layout params are replaced, centring
            // it at the new size; otherwise the surface view is added, and only when it has no
            // parent.
            if (mPlayer.getChildCount()>0) {
                RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(mViewWidth, mViewHeight );
                layout_param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layout_param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                mPlayer.getChildAt(0).setLayoutParams(layout_param);
            }else{
                RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(mViewWidth, mViewHeight );
                layout_param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layout_param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                mPlayer.removeAllViews();
                if (mMicroView.getParent() == null)
                    mPlayer.addView( mMicroView, layout_param );
            }
            mIsSetView = true;
        }
    }

    /**
     * Calculates the preview size for the current multi-window ratio
     */
    private void prepareToCalculatePreviewSize() {
        // Each listed multi-window code takes a fixed height from a dimension resource and derives
        // a 16:9 width, e.g. height 270 gives width 480; any other code falls back to
        // calculatePreviewSize, which starts from the width.
        int multiWindowRatio = MultiWindowUtils.calculateMultiWindowRatio(getActivity());
        switch (multiWindowRatio) {
            case 1:
                float ratio_1_1 = (float) 16 / (float) 9;
                mViewHeight = (int)getResources().getDimension(R.dimen.multi_window_preview_height_1_2);
                mViewWidth = (int)(mViewHeight * ratio_1_1);
                break;
            case 0:
                float ratio_1_3 = (float) 16 / (float) 9;
                mViewHeight = (int)getResources().getDimension(R.dimen.multi_widow_preview_height_3_4);
                mViewWidth = (int)(mViewHeight * ratio_1_3);
                break;
            case 6:
                float ratio_1_6 = (float) 16 / (float) 9;
                mViewHeight = (int)getResources().getDimension(R.dimen.multi_widow_preview_height_1_2_portrait);
                mViewWidth = (int)(mViewHeight * ratio_1_6);
                break;
            case 2:
                float ratio_2_3 = (float) 16 / (float) 9;
                mViewHeight = (int)getResources().getDimension(R.dimen.multi_window_preview_height_1_4);
                mViewWidth = (int)(mViewHeight * ratio_2_3);
                break;
            default:
                calculatePreviewSize();
                break;
        }
    }

    /**
     * Landscape uses a fixed width resource; portrait uses the full screen width, minus 30 dp when
     * it is wider than 601 dp. Height is width*9/16: 1080 px at density 3 (360 dp) gives 1080x607,
     * 1600 px at density 2 (800 dp) gives 1540x866.
     */
    private void calculatePreviewSize() {
        if(DraftUtils.isLandscape(getActivity())) {
            int glPreviewW = (int)getResources().getDimension(R.dimen.gl_preview_width);
            Log.d("GLPreviewFragment" , "glPreviewW: " + glPreviewW);
            mViewWidth = glPreviewW;
        } else {
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            mViewWidth = displayMetrics.widthPixels;
            if(((float)displayMetrics.widthPixels/displayMetrics.density) > 601)
                mViewWidth = (int)(displayMetrics.widthPixels - 30*displayMetrics.density);
        }
        float ratio = (float) 16 / (float) 9;
        mViewHeight = (int) (mViewWidth / ratio);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Emptying the player detaches the surface view from this fragment's hierarchy.
        if (mPreview != null) {
            RelativeLayout mPlayer = (RelativeLayout)mPreview.findViewById(R.id.micromovie_player);
            mPlayer.removeAllViews();
        }
		MicroMovieActivity activity = (MicroMovieActivity) getActivity();
		// Unless the activity is finishing, it is asked to reset its view for the current
		// configuration.
		if (activity != null
				&& activity.isFinishing() == false) {
			Configuration config = activity.getResources().getConfiguration();
			activity.resetActivityView(config, false);
		}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // When this callback runs, every item already in the menu is removed, including the
        // activity's.
        menu.clear();
    }

}
