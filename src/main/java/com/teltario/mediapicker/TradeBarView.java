/*
 * Keeps a horizontal strip of picked-image views, a parallel id list and an id-to-path map, and it
 * enables or dims the next and cancel buttons as the selection fills or empties. addCandidate
 * either appends a new CandiadateView while fewer than max_photo_count are shown, or reloads the
 * view the user has put into the selected state with the new image. removeCandidate,
 * forceRemoveCandidate and removeAllCandidate keep the list, the map, the child views and the
 * count text in step, and refresh drops entries whose local files have disappeared. Clicks and
 * removals are reported to the TradeBarViewListener set with setShowupViewListener.
 */
package com.teltario.mediapicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class TradeBarView extends LinearLayout implements CandiadateView.CandiadateViewListener{

    private ImageButton cancelButton;
    private LinearLayout candidatePool;
    /**
     * Maps image id to its path; an entry is removed only once its id no longer appears anywhere
     * in imageIDList.
     */
    private HashMap<String, String> candidateMap = null;
    /**
     * Ids in the order they were added, possibly with duplicates; its size drives the count text
     * and whether the buttons are enabled.
     */
    private ArrayList<String> imageIDList = null;
    private ImageButton nextButton;
    private TextView selectMessage;
    private TextView countTextView;
    private TextView seletedCountTextView;
    private TradeBarViewListener listener = null;
    /**
     * Upper bound on the number of child views that addCandidate checks; starts from
     * Tool.getMAXPhotoCount() and can be changed with setMaxCount.
     */
    private int max_photo_count = Tool.getMAXPhotoCount();
    private HorizontalScrollView scrollView;
    /**
     * Candidate currently in the selected state, tracked by selectedStatusChange; while non-null,
     * addCandidate replaces this view's content instead of appending.
     */
    private CandiadateView selectedView = null;
    private Handler mHandler;
    /**
     * Alpha given to disabled buttons; enabled buttons are set back to 1.
     */
    private float disableAlpha = 0.4f;
    private boolean refresh = false;

    /**
     * Posted 300 ms after an append or through scrollToRight, so the strip scrolls to its end
     * after the new child has had time to be laid out; failures are only printed.
     */
    private Runnable scrollToRightTask = new Runnable() {
        public void run() {
            try {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private OnClickListener nextButtonOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // With no listener set, the click does nothing.
            if (listener != null) {
                listener.nextButtonDidClicked();
            }
        }
    };

    private OnClickListener cancelButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Candidates are cleared only when a listener exists, and they are cleared before the
            // listener is told, so the listener sees an empty bar.
            if (listener != null) {
                removeAllCandidate();
                listener.cancelButtonDidClicked();
            }
        }
    };

    /**
     * Each constructor ends in init, so the view gets the same setup whichever inflation path
     * creates it.
     */
    public TradeBarView(Context context) {
        super(context);
        init();
    }

    public TradeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TradeBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setShowupViewListener(TradeBarViewListener l) {
        listener = l;
    }

    /**
     * Updates the limit and the " / max" label; children already shown above a lowered limit stay
     * in place.
     */
    public void setMaxCount(int count) {
        max_photo_count = count;

        setMessageText();
    }

    /**
     * Must run before any other method, because candidatePool, the buttons, the list, the map and
     * mHandler stay null until it does. Both buttons start disabled and dimmed because the
     * selection is empty.
     */
    private void init() {
        inflate(getContext(), R.layout.view_tradebar, this);
        candidatePool = (LinearLayout) findViewById(R.id.showup_pool);

        nextButton = (ImageButton) findViewById(R.id.showup_button);
        seletedCountTextView = (TextView) findViewById(R.id.slash_and_selected_count);

        nextButton.setOnClickListener(nextButtonOnClickListener);
        nextButton.setEnabled(false);
        nextButton.setAlpha(disableAlpha);
        scrollView = (HorizontalScrollView) findViewById(R.id.showup_scrollview);
        candidateMap = new HashMap<String, String>();
        imageIDList = new ArrayList<String>();
        countTextView = (TextView) findViewById(R.id.count);
        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        selectMessage = (TextView)findViewById(R.id.select_msg);
        // On API 24 or later, in multi-window mode with landscape orientation, the count text is
        // set to size 26.
        if (Build.VERSION.SDK_INT >= 24 && PickerActivity.isMultiWindowMode() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            countTextView.setTextSize(26);
        }

        // The layout may have no cancel_button, which is why every use of it is null-checked.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(cancelButtonOnClickListener);
            cancelButton.setEnabled(false);
            cancelButton.setAlpha(disableAlpha);
        }

        setMessageText();

        if (Build.VERSION.SDK_INT >= 21) {
            nextButton.setBackground(getResources().getDrawable(R.drawable.next_button_ripple));
            cancelButton.setBackground(getResources().getDrawable(R.drawable.clean_button_ripple));
        }

        // The handler is bound to the thread that constructs the view and is used only for the
        // delayed scroll.
        mHandler = new Handler();
    }

    /**
     * On Android the separator is "/", so with max_photo_count 10 and 3 ids the label reads " / 10
     * " and the count reads "3".
     */
    private void setMessageText() {
        seletedCountTextView.setText(" " + File.separator + " " + max_photo_count + " ");
        countTextView.setText(String.valueOf(imageIDList.size()));
    }

    /**
     * Returns false only when the strip is full and Tool.getIsFX() is false. Fullness is judged by
     * the number of child views, not by imageIDList.size().
     */
    public boolean addCandidate(String imageId, String pathOfImage, String source, String allbumName, String albumId, boolean isBackgound) {

        // The replaced view's id is removed and the new id is added at the end of imageIDList. The
        // map entry is dropped only when no other copy of the id is still in the list, since the
        // list may hold the same id more than once.
        if (selectedView != null) {
            String oldImageId = selectedView.getImageID();
            imageIDList.remove(oldImageId);

            if (imageIDList.indexOf(oldImageId) == -1) {
                candidateMap.remove(oldImageId);
            }

            // The selected view is reloaded in place and deselected. This branch neither scrolls
            // nor touches the buttons.
            selectedView.loadData(imageId, pathOfImage, source, allbumName, albumId);
            selectedView.setSelected(false);

            imageIDList.add(imageId);
            candidateMap.put(imageId, pathOfImage);

            setMessageText();

            return true;
        } else {
            // Any append enables both buttons, including the first one after an empty state.
            if (cancelButton != null) {
                cancelButton.setEnabled(true);
                cancelButton.setAlpha(1);
            }

            nextButton.setEnabled(true);
            nextButton.setAlpha(1);

            // For example, with max_photo_count 3 and two children, the image is appended; with
            // three children, control falls through to the Tool.getIsFX() check.
            if (getThumbnailList().size() < max_photo_count) {
                CandiadateView content = new CandiadateView(getContext());
                content.loadData(imageId, pathOfImage, source, allbumName, albumId);
                candidatePool.addView(content);
                content.setCandiadateViewlistener(this);

                imageIDList.add(imageId);
                candidateMap.put(imageId, pathOfImage);

                setMessageText();
            } else if (Tool.getIsFX()) {
                // The full strip is emptied and the new image becomes its only candidate; with a
                // maximum of 1, each new pick replaces the previous one.
                removeAllCandidate();

                CandiadateView content = new CandiadateView(getContext());
                content.loadData(imageId, pathOfImage, source, allbumName, albumId);
                candidatePool.addView(content);
                content.setCandiadateViewlistener(this);

                imageIDList.add(imageId);
                candidateMap.put(imageId, pathOfImage);

                // removeAllCandidate just disabled and dimmed next (and cancel unless
                // Tool.getIsVideoshow()), so both are re-enabled here.
                nextButton.setEnabled(true);
                nextButton.setAlpha(1);

                if (cancelButton != null) {
                    cancelButton.setEnabled(true);
                    cancelButton.setAlpha(1);
                }

                setMessageText();

            } else {
                return false;
            }

            // Background adds skip the scroll.
            if (!isBackgound) {
                mHandler.postDelayed(scrollToRightTask, 300);
            }

            return true;
        }
    }

    public void scrollToRight() {
        mHandler.postDelayed(scrollToRightTask, 300);
    }

    public int getMaxPhotoCount() {
        return max_photo_count;
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller alter the bar's own state.
     */
    public HashMap<String, String> getCandidateInfo() {
        return candidateMap;
    }

    /**
     * Built fresh on each call from the child views, in display order, so its size equals the
     * number of CandiadateView children.
     */
    public ArrayList<String> getThumbnailList() {
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < candidatePool.getChildCount(); i++) {
            View view = candidatePool.getChildAt(i);
            if (view instanceof CandiadateView) {
                CandiadateView candidate = (CandiadateView) view;

                list.add(candidate.getThumbnailUrl());
            }
        }

        return list;
    }

    /**
     * Returns the live list field itself.
     */
    public ArrayList<String> getIDList() {
        return imageIDList;
    }

    /**
     * Source URLs of the child views, in the same order as getThumbnailList.
     */
    public ArrayList<String> getSourceList() {
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < candidatePool.getChildCount(); i++) {
            View view = candidatePool.getChildAt(i);
            if (view instanceof CandiadateView) {
                CandiadateView candidate = (CandiadateView) view;

                list.add(candidate.getSourceUrl());
          }
        }

        return list;
    }

    public ArrayList<CandiadateView> getCandidateList() {
        ArrayList<CandiadateView> list = new ArrayList<CandiadateView>();

        for (int i = 0; i < candidatePool.getChildCount(); i++) {
            View view = candidatePool.getChildAt(i);
            if (view instanceof CandiadateView) {
                CandiadateView candidate = (CandiadateView) view;

                list.add(candidate);
            }
        }

        return list;
    }

    /**
     * ArrayList.remove drops only the first occurrence of id, so the map entry survives while
     * duplicates remain. In single-select mode every child whose id matches (ignoring case) is
     * removed. In multi-select mode a child is removed only if its thumbnail is a local path whose
     * file no longer exists.
     */
    public void removeCandidate(String id, String thumbnailUrl) {
        imageIDList.remove(id);

        if (imageIDList.indexOf(id) == -1) {
            candidateMap.remove(id);
        }

        if (imageIDList.size() == 0) {
            if (cancelButton != null) {
                cancelButton.setEnabled(false);
                cancelButton.setAlpha(disableAlpha);
            }

            nextButton.setEnabled(false);
            nextButton.setAlpha(disableAlpha);
        }

        // Clears selectedView when it shows this thumbnail, so a later addCandidate does not load
        // into a view being removed.
        if (selectedView != null && selectedView.getThumbnailUrl().equalsIgnoreCase(thumbnailUrl)) {
            selectedView = null;
        }

        if (!Tool.getAllowMultiSelect()) {
            for (int i = 0; i < candidatePool.getChildCount(); i++) {
                View view = candidatePool.getChildAt(i);
                if (view instanceof CandiadateView) {
                    CandiadateView candidate = (CandiadateView) view;

                    if (candidate.getImageID().equalsIgnoreCase(id)) {
                        candidatePool.removeView(candidate);
                        // removeView shifts later children down one index; stepping back keeps the
                        // next child from being skipped.
                        i--;

                        candidatePool.invalidate();
                        scrollView.invalidate();
                    }
                }
            }
        } else {
            for (int i = 0; i < candidatePool.getChildCount(); i++) {
                View view = candidatePool.getChildAt(i);
                if (view instanceof CandiadateView) {
                    CandiadateView candidate = (CandiadateView) view;

                    String path = candidate.getThumbnailUrl();

                    if (!path.startsWith("http")) {
                        if (id.equalsIgnoreCase(candidate.getImageID())) {
                            File f = new File(path);
                            if (!f.exists()) {
                                candidatePool.removeView(candidate);
                                i--;

                                candidatePool.invalidate();
                                scrollView.invalidate();
                            }
                        }
                    }
                }
            }
        }

        setMessageText();
    }

    /**
     * Does the same list, map and button bookkeeping as removeCandidate, but removes every child
     * with a matching id regardless of mode or whether its file exists.
     */
    public void forceRemoveCandidate(String imageId, String thumbnailUrl) {
        imageIDList.remove(imageId);

        if (imageIDList.indexOf(imageId) == -1) {
            candidateMap.remove(imageId);
        }

        if (imageIDList.size() == 0) {
            if (cancelButton != null) {
                cancelButton.setEnabled(false);
                cancelButton.setAlpha(disableAlpha);
            }

            nextButton.setEnabled(false);
            nextButton.setAlpha(disableAlpha);
        }

        if (selectedView != null && selectedView.getThumbnailUrl().equalsIgnoreCase(thumbnailUrl)) {
            selectedView = null;
        }

        for (int i = 0; i < candidatePool.getChildCount(); i++) {
            View view = candidatePool.getChildAt(i);
            if (view instanceof CandiadateView) {
                CandiadateView candidate = (CandiadateView) view;

                if (candidate.getImageID().equalsIgnoreCase(imageId)) {
                    candidatePool.removeView(candidate);
                    i--;

                    candidatePool.invalidate();
                    scrollView.invalidate();
                }
            }
        }

        setMessageText();
    }

    /**
     * Empties the views, the id list and the map. The cancel button stays enabled when
     * Tool.getIsVideoshow() is true, while next is always disabled.
     */
    public void removeAllCandidate() {
        selectedView = null;
        candidatePool.removeAllViews();
        imageIDList.clear();
        candidateMap.clear();

        if (cancelButton != null && !Tool.getIsVideoshow()) {
            cancelButton.setEnabled(false);
            cancelButton.setAlpha(disableAlpha);
        }

        nextButton.setEnabled(false);
        nextButton.setAlpha(disableAlpha);

        setMessageText();
    }

    /**
     * In multi-select mode the listener is notified before the removal, otherwise after it.
     * noCandidateInPool fires between the two once the id list becomes empty.
     */
    @Override
    public void clearButtonDidClicked(CandiadateView view) {

        if (Tool.getAllowMultiSelect() && listener != null) {
            listener.candidateViewClearButtonDidClicked(view);
        }

        removeCandidate(view.getImageID(), view.getThumbnailUrl());
        if (imageIDList.size() == 0 && listener != null) {
            listener.noCandidateInPool();
        }

        if (!Tool.getAllowMultiSelect() && listener != null) {
            listener.candidateViewClearButtonDidClicked(view);
        }
    }

    /**
     * Keeps a single selection: selecting v deselects every other child. Deselecting v clears
     * selectedView only if v was the tracked one.
     */
    @Override
    public void selectedStatusChange(boolean isSelected, CandiadateView v) {
        if (isSelected) {
            selectedView = v;

            for (int i = 0; i < candidatePool.getChildCount(); i++) {
                View view = candidatePool.getChildAt(i);
                if (view instanceof CandiadateView) {
                    CandiadateView candidate = (CandiadateView) view;
                    if (!candidate.equals(v)) {
                        candidate.setSelected(false);
                    }
                }
            }
        } else if (v.equals(selectedView)) {
            selectedView = null;
        }
    }

    /**
     * Removes candidates whose local thumbnail file is gone; thumbnails starting with "http" are
     * never checked.
     */
    public void refresh() {
        boolean isAnyItemDelete = false;

        try {
            for (int i = 0; i < candidatePool.getChildCount(); i++) {
                View view = candidatePool.getChildAt(i);
                if (view instanceof CandiadateView) {
                    CandiadateView candidate = (CandiadateView) view;

                    String thumbnailUrl = candidate.getThumbnailUrl();

                    if (!thumbnailUrl.startsWith("http")) {
                        File f = new File(thumbnailUrl);
                        if (!f.exists()) {
                            isAnyItemDelete = true;

                            // The candidate's id and thumbnail path are passed. Removing a
                            // child shifts later children down one index, so this pass can skip
                            // the next child.
                            forceRemoveCandidate(candidate.getImageID(), thumbnailUrl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            Handler handler = new Handler();
            // On any exception, a new handler on the calling thread logs the failure and reruns
            // refresh after 1000 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Tool.log("Refresh candidate control error");
                    refresh();
                }
            }, 1000);
        }

        // After any removal the whole pass reruns, so children skipped by index shifting are
        // checked too. The recursion ends on a pass that finds no missing file.
        if (isAnyItemDelete) {
            refresh();
        }
    }

    /**
     * Disables both buttons without changing their alpha, unlike the other paths, which also dim
     * them.
     */
    public void disableButtons() {
        if (nextButton != null) {
            nextButton.setEnabled(false);
        }

        if (cancelButton != null) {
            cancelButton.setEnabled(false);
        }
    }

    /**
     * Distinct album ids in first-seen order; for example, children with albums A, B, A give [A,
     * B].
     */
    public ArrayList<String> getAlbumIdList() {
        ArrayList<String> albumIdList = new ArrayList<String>();

        for (int i = 0; i < candidatePool.getChildCount(); i++) {
            View view = candidatePool.getChildAt(i);
            if (view instanceof CandiadateView) {
                CandiadateView candidate = (CandiadateView) view;
                String albumId = candidate.getAlbumId();

                if (!albumIdList.contains(albumId)) {
                    albumIdList.add(albumId);
                }
            }
        }

        return albumIdList;
    }

    /**
     * For each local candidate with an empty album id, asks the listener for a bucket id by source
     * path and stores it; without a listener nothing changes.
     */
    public void updateAllCandidate() {
        for (int i = 0; i < candidatePool.getChildCount(); i++) {
            View view = candidatePool.getChildAt(i);
            if (view instanceof CandiadateView) {
                CandiadateView candidate = (CandiadateView) view;

                if (candidate.getAlbumId().equals("") && !candidate.getSourceUrl().startsWith("http")) {
                    if (listener != null) {
                        candidate.setTargetAlbumID(listener.getCandidateBucketID(candidate.getSourceUrl()));
                    }
                }
            }
        }
    }

    /**
     * Calls refresh on each child view so it reloads its own image.
     */
    public void reloadCandidateImages() {
        for (int i = 0; i < candidatePool.getChildCount(); i++) {
            View view = candidatePool.getChildAt(i);
            if (view instanceof CandiadateView) {
                CandiadateView candidate = (CandiadateView) view;
                candidate.refresh();
            }
        }
    }

    /**
     * Callbacks for the bar's buttons, for the pool becoming empty, for a candidate's clear
     * button, and for resolving a local path to a bucket id.
     */
    public interface TradeBarViewListener {

        void nextButtonDidClicked();

        void cancelButtonDidClicked();

        void noCandidateInPool();

        /**
         * Used by updateAllCandidate to fill in album ids for local sources that have none.
         */
        String getCandidateBucketID(String imagePath);

        void candidateViewClearButtonDidClicked(CandiadateView candidateView);
    }

    /**
     * On API 24 or later, hides the " / max" label and the select message in multi-window mode and
     * shows them otherwise; on older versions it changes nothing.
     */
    public void setMultiWindowLayout(){
        if(Build.VERSION.SDK_INT >= 24){
            if (PickerActivity.isMultiWindowMode()){
                seletedCountTextView.setVisibility(View.GONE);
                selectMessage.setVisibility(View.GONE);
            } else {
                seletedCountTextView.setVisibility(View.VISIBLE);
                selectMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
