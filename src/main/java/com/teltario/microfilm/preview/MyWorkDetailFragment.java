/*
 * Shows one saved draft, looked up by the project id passed in the fragment arguments, and offers
 * rename, delete, open-in-editor and share actions on it. The layout's title and date are read
 * once from the myrecommend table when the content view is built, while the theme thumbnail and
 * theme name arrive later through setScript. Rename writes the new title back to that row, and
 * delete removes the row and goes back. Open and share hand control to the host activity, which
 * must be a MicroMovieActivity because every handler casts to it. One flag lets only one action
 * start at a time, and two static fields keep a pending rename text or delete confirmation so that
 * onCreate can reopen that dialog after the fragment is recreated.
 */
package com.teltario.microfilm.preview;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.util.MultiWindowUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class MyWorkDetailFragment extends GLPreviewFragment {

    /**
     * Set when the edit icon opens the rename dialog and cleared by either rename button, so the
     * icon cannot stack a second rename dialog.
     */
    private boolean isEdit = false;

    /**
     * Modified time from the lmdfytime column, formatted as epoch milliseconds; if no row matches
     * it stays 0 and the epoch date is shown.
     */
    private long date;
    private String title;
    private String description;
    /**
     * Static so the pending delete survives the fragment being recreated; onCreate reopens the
     * delete dialog while this is true, and only the delete dialog's buttons or cancelling it
     * clear it.
     */
    private static boolean isDelete = false;

    /**
     * Static copy of the rename text; while it is non-null, onCreate reopens the rename dialog
     * prefilled with it. Either rename button clears it, and setRenameEditText can set it but
     * never clear it.
     */
    private static String mEditTextString;

    private EditText mEditText;

    private RelativeLayout deleteButton;
    private RelativeLayout shareButton;
    private RelativeLayout editButton;

    private View view;
    private ImageView ivThumbnail;
    private TextView tvTitle;
    private TextView tvDate;

    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    private int mProjectID;

    private Script mScript;
    private AlertDialog mRenameDialog;
    private AlertDialog deleteDialog;

    /**
     * Gate shared by every action so that only the first tap starts anything. The rename buttons
     * and the delete cancel, negative and back paths reset it; nothing here resets it after the
     * edit or share buttons or a confirmed delete.
     */
    private boolean isAnyButtonBePressed = false;

    /**
     * The id is stored under "project_id" and read back in onCreate; a fragment built without
     * arguments keeps mProjectID at 0.
     */
    public static MyWorkDetailFragment newInstance(int project_id) {
        MyWorkDetailFragment f = new MyWorkDetailFragment();

        Bundle args = new Bundle();
        args.putInt("project_id", project_id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyWorkDetailFragment", "onCreate");
        // getActionBar can return null, and then the up arrow, options menu and title are all
        // skipped.
        ActionBar bar = getActivity().getActionBar();

        if (getArguments() != null) {
            mProjectID = getArguments().getInt("project_id");
        }

        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
            bar.setTitle(getText(R.string.mydraft_title));
        }
        // Both static fields outlive the instance, so a recreated fragment rebuilds whichever
        // dialog was pending before any view exists.
        if (mEditTextString != null) {
            buildRenameDialog(mEditTextString);
        }
        if (isDelete) {
            buildDeleteDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MyWorkDetailFragment", "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View onSetupContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pick the layout matching the current multi-window ratio
        switch (MultiWindowUtils.calculateMultiWindowRatio(getActivity())) {
            // Ratios 1 and 6 share the 1_2 layout, 2 uses the 1_4 layout, and every other value
            // falls through to the full-size layout.
            case 1:
            case 6:
                view = inflater.inflate(R.layout.mywork_detail_fragment_mulitwindow_1_2, container, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.mywork_detail_fragment_mulitwindow_1_4, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.mywork_detail_fragment, container, false);
                break;
        }

        ImageView ivEdit = (ImageView) view.findViewById(R.id.mywork_edit_icon);
        editButton = (RelativeLayout) view.findViewById(R.id.edit_button);
        // Ripple drawables need Lollipop or later; older versions keep the icon's layout
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ivEdit.setBackground(getResources().getDrawable(R.drawable.cardview_icon_circle_ripple));
        }

        shareButton = (RelativeLayout) view.findViewById(R.id.share_button);
        deleteButton = (RelativeLayout) view.findViewById(R.id.delete_button);

        /* My Draft data */
        ContentDB contentDB = new ContentDB(getActivity());
        // The row is read once per view creation. If the id matches nothing, title stays null and
        // date stays 0, so the layout's default title text remains and the epoch date is
        // displayed.
        SQLiteDatabase mDatabase = contentDB.getWritableDatabase();

        String sql = "SELECT * FROM myrecommend WHERE id =" + " " + mProjectID;
        Cursor mCursor = mDatabase.rawQuery(sql, null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            title = mCursor.getString(mCursor.getColumnIndex("title"));
            description = mCursor.getString(mCursor.getColumnIndex("description"));
            date = mCursor.getLong(mCursor.getColumnIndex("lmdfytime"));
        }
        mCursor.close();
        mDatabase.close();
        contentDB.close();

        ivThumbnail = (ImageView) view.findViewById(R.id.theme_thumbnail);
        // A fixed placeholder image that setThumbnail replaces once a script is supplied.
        ivThumbnail.setImageResource(R.drawable.asus_micromovie_theme_theme);

        /* mywork_title */
        tvTitle = (TextView) view.findViewById(R.id.mywork_title);
        tvTitle.setSelected(true);

        tvDate = (TextView) view.findViewById(R.id.mywork_date);
        tvDate.setSelected(true);
        // DateFormat.format receives the long boxed as a Number and treats it as milliseconds,
        // rendered in the MEDIUM style for the default locale.
        tvDate.setText(dateFormat.format(date));
        if (title != null) {
            tvTitle.setText(title);
        }

        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap gets through; the rename dialog's buttons are what open the
                // gate again.
                if (!isAnyButtonBePressed) {
                    isAnyButtonBePressed = true;
                    if (!isEdit) {
                        isEdit = true;
                        buildRenameDialog(null);
                    }
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editButton.setBackgroundResource(R.drawable.my_work_round_button_ripple_selector);
            shareButton.setBackgroundResource(R.drawable.my_work_round_button_ripple_selector);
            deleteButton.setBackgroundResource(R.drawable.my_work_round_button_ripple_selector);
        } else {
            editButton.setBackgroundResource(R.drawable.my_work_round_button);
            shareButton.setBackgroundResource(R.drawable.my_work_round_button);
            deleteButton.setBackgroundResource(R.drawable.my_work_round_button);
        }

        // setScript does not re-enable these buttons, so they stay disabled until
        // setButtonEnabled(true) is called. The edit icon is a separate view and is never disabled
        // here.
        if (mScript == null) {
            setButtonEnabled(false);
        } else {
            setButtonEnabled(true);
        }

        // Edit
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnyButtonBePressed) {
                    isAnyButtonBePressed = true;
                    // Mode 1001 is reported with the theme label and any other mode with the
                    // slideshow label; navigation itself is left to the host activity.
                    if (((MicroMovieActivity) getActivity()).getMode() == 1001) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "My Draft", "Load Theme Draft", null);
                    } else {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "My Draft", "Load Slideshow Draft", null);
                    }
                    ((MicroMovieActivity) getActivity()).backToMicroMovieFragment();
                }
            }
        });
        // Share
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnyButtonBePressed) {
                    isAnyButtonBePressed = true;
                    if (((MicroMovieActivity) getActivity()).getMode() == 1001) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "My Draft", "Share Theme Draft", null);
                    } else {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "My Draft", "Share Slideshow Draft", null);
                    }
                    ((MicroMovieActivity) getActivity()).directShowSharePage();
                }
            }
        });
        // Delete
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnyButtonBePressed) {
                    isAnyButtonBePressed = true;
                    // The flag is raised before the dialog is built, so a recreation while the
                    // dialog is open makes onCreate reopen it.
                    isDelete = true;
                    buildDeleteDialog();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only mode 1002 reports the slideshow page; 1001 and any unknown mode report the theme
        // page.
        if (((MicroMovieActivity) getActivity()).getMode() == 1001) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Theme-MyDraftPage");
        } else if (((MicroMovieActivity) getActivity()).getMode() == 1002) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Slideshow-MyDraftPage");
        } else {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Theme-MyDraftPage");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("MyWorkDetailFragment", "onConfigurationChanged");
        // Dismissing here runs neither dialog's button listeners, so isEdit, isAnyButtonBePressed
        // and isDelete keep their values. The typed text is copied into the static field before
        // the EditText goes away, and an open dialog is rebuilt.
        if (mRenameDialog != null && mRenameDialog.isShowing()) {
            mRenameDialog.dismiss();
            if (mEditText != null) {
                mEditTextString = mEditText.getText().toString();
            }
            buildRenameDialog(mEditTextString);
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
            buildDeleteDialog();
        }
        // The thumbnail and theme text are reapplied to the existing views only when a script has
        // already been set.
        if (mScript != null) {
            setThumbnail();
            setThemeText();
        }
    }

    /**
     * Returns the pending rename text or null, which lets a host save it and later restore it with
     * setRenameEditText.
     */
    public String getRenameEditText() {
        if (mEditTextString != null) {
            return mEditTextString;
        } else {
            return null;
        }
    }

    public void setRenameEditText(String text) {
        if (text != null) {
            mEditTextString = text;
        }
    }

    /**
     * A non-null script updates the thumbnail and theme name right away. setThemeText reads view
     * without a null check, so this needs the content view to exist. A null script leaves whatever
     * is already shown.
     */
    public void setScript(Script s) {
        mScript = s;
        if (mScript != null) {
            setThumbnail();
            setThemeText();
        }
    }

    /**
     * Requires the three buttons to have been found in onSetupContentView. Disabled views do not
     * deliver clicks, which blocks open, share and delete.
     */
    public void setButtonEnabled(boolean able) {
        editButton.setEnabled(able);
        shareButton.setEnabled(able);
        deleteButton.setEnabled(able);
    }

    /**
     * A new EditText is created on each build and kept in mEditText so onConfigurationChanged can
     * copy its text. A non-null argument wins over the stored title; for example, a rotation with
     * "Trip" typed reopens the dialog showing "Trip". The dialog cannot be cancelled, so only its
     * two buttons close it and reset the flags.
     */
    private void buildRenameDialog(String mTitleFromOuter) {
        mEditText = new EditText(getActivity());
        mEditText.setSingleLine(true);
        AlertDialog.Builder mRenameBuilder = new AlertDialog.Builder(getActivity(), R.style.MicroFilmDialog);

        Log.d("MyWorkDetailFragment", "textFromOuter: " + mTitleFromOuter);

        if (mTitleFromOuter != null) {
            mEditText.setText(mTitleFromOuter);
        } else {
            mEditText.setText(this.title);
        }

        mRenameBuilder.setView(mEditText);
        mEditText.setPadding(30, 30, 30, 30);
        mRenameBuilder.setTitle(getActivity().getResources().getString(R.string.rename));
        mRenameBuilder.setCancelable(false);
        mRenameBuilder.setPositiveButton(getActivity().getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The on-screen title, the host's work name and the title field are
                        // updated before the database, so they change even when the row no longer
                        // exists and no update runs.
                        String text = mEditText.getText().toString();
                        ContentValues values = new ContentValues();
                        ContentDB contentDB = new ContentDB(getActivity());
                        SQLiteDatabase mDatabase = contentDB.getWritableDatabase();
                        tvTitle.setText(text);
                        ((MicroMovieActivity) getActivity()).setMyWorkName(text);
                        title = text;
                        String sql = "SELECT * FROM myrecommend WHERE id =" + " " + mProjectID;
                        Cursor mCursor = mDatabase.rawQuery(sql, null);
                        if (mCursor.getCount() > 0) {
                            mCursor.moveToFirst();
                            values.put("title", text);
                            //update db
                            mDatabase.update("myrecommend", values, "id" + " = " + mCursor.getString(0), null);
                        }
                        // Clearing both the EditText and the static text stops onCreate from
                        // reopening the dialog after it has been confirmed.
                        mEditText = null;
                        mEditTextString = null;
                        mCursor.close();
                        mDatabase.close();
                        contentDB.close();
                        isEdit = false;
                        isAnyButtonBePressed = false;
                    }
                }
        );
        mRenameBuilder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mEditText = null;
                mEditTextString = null;
                isEdit = false;
                isAnyButtonBePressed = false;
            }
        });
        // Kept so onConfigurationChanged can check isShowing and rebuild the dialog.
        mRenameDialog = mRenameBuilder.create();
        mRenameDialog.show();
    }

    /**
     * Tries three sources in order: a resource id when IsResources is set, then the script's theme
     * image, then the downloaded slideshow list. In the list, the first entry whose default name
     * equals getThemeName(true) wins, and with no match the current image is left as is. Each
     * entry's bitmap is decoded at the thumbnail dimensions before its name is compared.
     */
    private void setThumbnail() {
        if (mScript.getThemeIcon().IsResources) {
            if (ivThumbnail != null) {
                ivThumbnail.setImageDrawable(getActivity().getResources().getDrawable(mScript.getThemeIcon().ThumbNailResources));
            }
        } else {
            if (mScript.getThemeImage(getActivity()) == null) {
                // Fall back to the thumbnail of the matching downloaded slideshow
                String contentType = "Slideshow";
                ArrayList<DownloadedInfo> downloadedList = new ArrayList<DownloadedInfo>();

                downloadedList = DownloadUtils.queryDownloadList(getActivity(), contentType, null);
                Iterator<DownloadedInfo> iterator = downloadedList.iterator();
                while (iterator.hasNext()) {
                    DownloadedInfo info = iterator.next();
                    int thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_theme_thumbnail_width);
                    int thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_theme_thumbnail_height);
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(info.getThumbnailPath(), thumbnailWidth, thumbnailHeight);
                    if (ivThumbnail != null && mScript.getThemeName(true).equals(info.getDefaultName())) {
                        ivThumbnail.setImageBitmap(bitmap);
                        break;
                    }
                }
            } else {
                if (ivThumbnail != null) {
                    ivThumbnail.setImageDrawable(mScript.getThemeImage(getActivity()));
                }
            }
        }
    }

    /**
     * Shows getThemeName(false), while thumbnail matching uses getThemeName(true).
     */
    private void setThemeText() {
        TextView tvTheme = (TextView) view.findViewById(R.id.mywork_theme);
        tvTheme.setText(mScript.getThemeName(false));
        tvTheme.setSelected(true);
    }

    /**
     * The row is deleted only when storageStateCheck passes; otherwise nothing is removed, and the
     * delete dialog still navigates back afterwards.
     */
    private void removeData(int id) {
        Log.d("MyWorkDetailFragment", "ID: " + id);
        boolean state = true;
        ContentDB contentDB = null;
        SQLiteDatabase mDatabase = null;
        state = storageStateCheck();
        if (state) {
            contentDB = new ContentDB(getActivity());
            mDatabase = contentDB.getWritableDatabase();

            mDatabase.delete("myrecommend", "id = " + id, null);

            mDatabase.close();
            contentDB.close();
        }
    }

    /**
     * Returns true only when external storage is mounted and the app's external files directory
     * resolves. Any exception, including a null activity, leaves the initial false.
     */
    private boolean storageStateCheck() {
        boolean state = false;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && getActivity().getExternalFilesDir(null) != null) {

                state = true;

            } else {

                state = false;
                Log.e("MyWorkDetailFragment", "External Storage get failed, State:" + Environment.getExternalStorageState());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * The delete analytics event is sent on every build, so the rebuilds in onCreate and
     * onConfigurationChanged send it again. Cancelling with the back key or by touching outside
     * runs onCancel, which resets both flags just as the negative button does. The positive button
     * clears isDelete but leaves the action gate raised before removing the row and going back.
     */
    private void buildDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MicroFilmDialog);

        TextView tv = new TextView(getActivity());

        if (((MicroMovieActivity) getActivity()).getMode() == 1001) {
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "My Draft", "Delete Theme Draft", null);
        } else {
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "My Draft", "Delete Slideshow Draft", null);
        }

        tv.setText(getActivity().getResources().getString(R.string.delete_this_item));
        tv.setPadding(30, 30, 30, 30);
        builder.setMessage(tv.getText()).setTitle(getActivity().getResources().getString(R.string.delete_mywork));
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isDelete = false;
                isAnyButtonBePressed = false;
            }
        });
        builder.setPositiveButton(
                getActivity().getResources().getString(R.string.delete_mywork),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDelete = false;
                        removeData(mProjectID);
                        getActivity().onBackPressed();
                    }
                }
        );
        builder.setNegativeButton(
                getActivity().getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDelete = false;
                        isAnyButtonBePressed = false;
                    }
                }
        );
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back arrives as both a down and an up event, and both reset the flags. Returning
                // false lets the dialog still handle the key and cancel itself.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    isDelete = false;
                    isAnyButtonBePressed = false;
                }
                return false;
            }
        });
        // Kept so onConfigurationChanged can detect an open delete dialog and rebuild it.
        deleteDialog = builder.create();
        deleteDialog.show();
    }


}
