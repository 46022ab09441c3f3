/*
 * Shows one or more tutorial pages in a full-screen dialog with a translucent black backdrop, and
 * writes false under a caller-given preference key when the user finishes or presses back. The
 * page list, current index, preference names, button id, shuffle mode and confirm listener are
 * static, so newInstance must run before show and its values are shared by every instance.
 * onCreate wires the page button, onCreateView returns the current page, and the next listener
 * advances the index so reCreateView can swap the page into the existing root. In shuffle mode the
 * one button closes the tutorial and also clears two visibility fields on MicroMovieActivity.
 */
package com.teltario.microfilm.util;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.util.ArrayList;

public class Tutorial extends DialogFragment {
    /**
     * Pages in display order; onCreateView and reCreateView read the entry at tutorial_index, and
     * the OK listener empties the list after dismissing.
     */
    private static ArrayList<View> mView = new ArrayList<View>();
    /**
     * Reset to null by each newInstance call, so setConfirmListener must be called after
     * newInstance; only the non-shuffle OK button invokes it.
     */
    private static IConfirmListener sConfirmListener = null;

    private Context mContext;
    /**
     * Position of the page on screen; -1 until newInstance sets 0, then raised by one per
     * next-button press.
     */
    private static int tutorial_index = -1;
    private static boolean isShuffle = false;

    // sharedPreferences data
    private SharedPreferences mSharePrefs;
    private SharedPreferences mSharePrefsShuffle;
    private static String SHAREPREFS_NAME;
    /**
     * Key that both the OK handlers and the back key set to false.
     */
    private static String SHAREPREFS_FLAG;

    private static int mButton_ID;
    private Button mButton;


    /**
     * Wraps a single page into the static list and starts at index 0; sharePrefs_flag must not be
     * null because equals is called on it.
     */
    public static Tutorial newInstance(Context context, View v, String sharePrefs_name, String sharePrefs_flag, int button_id){
        sConfirmListener = null;
        Tutorial dialogFragmentView = new Tutorial();
        dialogFragmentView.setContex(context);
        mView.clear();
        mView.add(v);
        tutorial_index = 0;
        SHAREPREFS_NAME = sharePrefs_name;
        SHAREPREFS_FLAG = sharePrefs_flag;
        // Only these two exact flag strings enable shuffle mode; for example
        // "preview-shuffle-tutorial-flag" sets isShuffle true, and anything else sets it false.
        if(sharePrefs_flag.equals("preview-shuffle-tutorial-flag") ||sharePrefs_flag.equals("preview-shuffle-slideshow-tutorial-flag") )
            isShuffle= true;
        else
            isShuffle= false;

        mButton_ID = button_id;
        return dialogFragmentView;
    }

    /**
     * Same as the single-view form, but copies every element of v into the static list, so later
     * changes to the caller's list do not reach the dialog.
     */
    public static Tutorial newInstance(Context context, ArrayList<View> v, String sharePrefs_name, String sharePrefs_flag, int button_id){
        sConfirmListener = null;
        Tutorial dialogFragmentView = new Tutorial();
        dialogFragmentView.setContex(context);
        mView.clear();
        mView.addAll(v);
        tutorial_index = 0;
        SHAREPREFS_NAME = sharePrefs_name;
        SHAREPREFS_FLAG = sharePrefs_flag;
        if(sharePrefs_flag.equals("preview-shuffle-tutorial-flag") ||sharePrefs_flag.equals("preview-shuffle-slideshow-tutorial-flag") )
            isShuffle= true;
        else
            isShuffle= false;

        mButton_ID = button_id;
        return dialogFragmentView;
    }

    public interface IConfirmListener {
        public void confirm();
    }

    public void setConfirmListener(IConfirmListener confirmListener) {
        sConfirmListener = confirmListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing is done here because the dialog's window exists by onStart; MATCH_PARENT both
        // ways makes the backdrop cover the screen.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // detach the reused tutorial view from any previous parent
        if (getView() != null && getView().getParent() != null) {
            ((ViewGroup) getView().getParent()).removeAllViews();
        }
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getArguments();
        }

        // Falls back to the host activity when setContex was not called before onCreate.
        if (mContext == null)
            mContext = getActivity();
        // Opens the named private preference file that the OK and back handlers write to.
        mSharePrefs = mContext.getSharedPreferences(SHAREPREFS_NAME, Context.MODE_PRIVATE);
        mSharePrefsShuffle = mContext.getSharedPreferences(SHAREPREFS_NAME, Context.MODE_PRIVATE);

        // Binding rule for the current page: shuffle mode always gets the shuffle OK listener;
        // otherwise the last page gets OK and earlier ones get next, e.g. with 3 pages, indexes 0
        // and 1 get next and index 2 gets OK.
        if (mView != null && mView.size() != 0) {
            if (isShuffle) {
                mButton = (Button) mView.get(tutorial_index).findViewById(mButton_ID);
                if (mButton != null) {
                    mButton.setOnClickListener(mShuffleOkButtonListener);
                }
            } else {
                if (mView.size() - 1 == tutorial_index) {
                    mButton = (Button) mView.get(tutorial_index).findViewById(mButton_ID);
                    if (mButton != null) {
                        mButton.setOnClickListener(mOkButtonListener);
                    }
                } else if (mView.size() - 1 != tutorial_index) {
                    mButton = (Button) mView.get(tutorial_index).findViewById(mButton_ID);
                    if (mButton != null) {
                        mButton.setOnClickListener(mNextButtonListener);
                    }
                }

                // The ripple background is applied only on API 21 and later, and in onCreate only
                // for non-shuffle pages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mButton != null)
                    mButton.setBackground(getResources().getDrawable(R.drawable.tutorial_ripple_selector));
            }
        }

    }

    /**
     * Finishes the tutorial: commit writes the flag synchronously, then the dialog is dismissed,
     * the static page list emptied, and the confirm listener run once and cleared.
     */
    private View.OnClickListener  mOkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSharePrefs != null)
                mSharePrefs.edit().putBoolean(SHAREPREFS_FLAG, false).commit();

            dismiss();
            clearTutorialView();
            if(sConfirmListener!=null) {
                sConfirmListener.confirm();
                sConfirmListener = null;
            }
        }
    };

    /**
     * Shuffle-mode finish: writes the flag and, when the context is a MicroMovieActivity, clears
     * its two tutorial-visibility fields; any other context only prints the ClassCastException. No
     * confirm listener is called.
     */
    private View.OnClickListener  mShuffleOkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSharePrefs != null)
                mSharePrefs.edit().putBoolean(SHAREPREFS_FLAG, false).commit();
            try{
            	((MicroMovieActivity)mContext).isShuffleTutorialVisible=false;
            	((MicroMovieActivity)mContext).isShuffleTutorialVisibleSlideshow=false;
           	} catch (ClassCastException e) {
           		e.printStackTrace();
           	}
            dismiss();
            clearTutorialView();
        }
    };

    private View.OnClickListener  mNextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            tutorial_index ++;
            reCreateView();

        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Window features must be requested before content is set, so they are requested here
        // before the page view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getDialog().requestWindowFeature(Window.FEATURE_PROGRESS);
        ColorDrawable mColorDrawable = new ColorDrawable(Color.BLACK);
        // Alpha 180 of 255 makes the black backdrop about 71% opaque.
        mColorDrawable.setAlpha(180);
        getDialog().getWindow().setBackgroundDrawable(mColorDrawable);

        // Back records the flag, clears the MicroMovieActivity fields in shuffle mode and
        // dismisses, returning true to consume the key; unlike OK it neither empties the page list
        // nor calls the confirm listener. Other keys return false and get default handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if (mSharePrefs != null)
                        mSharePrefs.edit().putBoolean(SHAREPREFS_FLAG, false).commit();
                    if(isShuffle){
                    	try{
                    		((MicroMovieActivity)mContext).isShuffleTutorialVisible=false;
                    		((MicroMovieActivity)mContext).isShuffleTutorialVisibleSlideshow=false;
                   		} catch (ClassCastException e) {
                   			e.printStackTrace();
                   		}
                    }
                    dismiss();
                    return true;
                }
                return false;
            }
        });


        // Returns null when no pages are set, which leaves the dialog without content.
        return (mView != null && mView.size() !=0) ? (mView.get(tutorial_index)) : null;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // super.show commits a fragment transaction, which throws IllegalStateException if the
            // host has already saved its state; the exception is printed and the dialog is not
            // shown.
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
   }


    /**
     * Uses the fragment's root view, which is the page first returned by onCreateView, as a
     * container: its children are removed and the page at the new index is added inside it.
     */
    private void reCreateView() {
        ViewGroup parent = (ViewGroup) getView();

        if (parent != null && parent.getChildCount() != 0) {
            parent.removeAllViews();
        }

        if (mView != null && mView.size() != 0) {
            parent.addView(mView.get(tutorial_index));
            if (isShuffle) {
                mButton = (Button) mView.get(tutorial_index).findViewById(mButton_ID);
                if (mButton != null) {
                    mButton.setOnClickListener(mShuffleOkButtonListener);
                }
            } else {
                if (mView.size() - 1 == tutorial_index) {
                    mButton = (Button) mView.get(tutorial_index).findViewById(mButton_ID);
                    if (mButton != null) {
                        mButton.setOnClickListener(mOkButtonListener);
                    }
                } else if (mView.size() - 1 != tutorial_index) {
                    mButton = (Button) mView.get(tutorial_index).findViewById(mButton_ID);
                    if (mButton != null) {
                        mButton.setOnClickListener(mNextButtonListener);
                    }
                }
            }

            // Unlike onCreate, this applies the ripple to the bound button in both modes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mButton != null)
                mButton.setBackground(getResources().getDrawable(R.drawable.tutorial_ripple_selector));
        }
        parent.invalidate();


    }

    public ArrayList<View> getTutorialView() {
        return mView;
    }

    /**
     * Each old page is detached from its parent before clearing, because a view that still has a
     * parent cannot be added to another one. The index is not reset here.
     */
    public void setTutorialView(View v ) {
        if( mView == null){
            mView = new ArrayList<View>();
        }else{
            for(int i=0; i<mView.size(); i++) {
                if(mView.get(i).getParent()!=null)
                    ((ViewGroup) mView.get(i).getParent()).removeView(mView.get(i));
            }
            mView.clear();
        }

        mView.add(v);
    }

    public void setTutorialView(ArrayList<View> v ) {
        if( mView == null){
            mView = new ArrayList<View>();
        }else{
            for(int i=0; i<mView.size(); i++) {
                if(mView.get(i).getParent()!=null)
                    ((ViewGroup) mView.get(i).getParent()).removeView(mView.get(i));
            }
            mView.clear();
        }
        mView.addAll(v);
    }

    public void clearTutorialView(){
        if(mView!= null)
            mView.clear();
    }


    /**
     * No range check is made; the value must lie within 0 to size minus one before a page is read,
     * or mView.get throws.
     */
    public void setTutorialIndex(int index){
        tutorial_index = index;
    }

    public void setContex(Context context){
        mContext = context;
    }
}
