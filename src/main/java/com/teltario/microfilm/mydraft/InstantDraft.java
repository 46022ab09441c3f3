package com.teltario.microfilm.mydraft;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.JsonWriter;
import android.util.Log;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.tab.recommend.InstantRecommend;
import com.teltario.microfilm.util.SHA1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * The draft-side twin of InstantRecommend: writes an instant project as describe.json under the
 * app's external files directory in Project/<id>/, and records it as a row in the mydraft table,
 * where MyDraftActivity lists it.
 */
public class InstantDraft extends InstantRecommend {
    private final String TAG = "InstantDraft";
    private long mProjectVersion = 1L;

    public InstantDraft(Context context) {
        super(context);
    }

    /**
     * Returns the id of the last instant draft (type 1001 or 1002), or -1 when there is none or
     * storage is unavailable.
     */
    @Override
    public int getProjectExist() {
        int mProjectID = -1;

        if (StorageStateCheck() == false)
            return mProjectID;

        ContentDB mContentDB = new ContentDB(mContext);
        SQLiteDatabase db = mContentDB.getWritableDatabase();

        Cursor mCursor = db.rawQuery("SELECT * FROM mydraft WHERE type = 1001 OR type = 1002", null);
        Log.d(TAG, "mCursor: " + mCursor.getCount());
        if (mCursor.getCount() > 0) {
            mCursor.moveToLast();
            mProjectID = mCursor.getInt(mCursor.getColumnIndex("id"));
        }
        mCursor.close();
        db.close();
        mContentDB.close();

        return mProjectID;
    }

    /**
     * There is one instant draft: with mProjectID == -1 a new row is inserted (its id chosen by
     * SQLite); otherwise that draft's file and row are rewritten. Type 1001 uses the mixed theme,
     * type 1002 a random slideshow of the content box. Returns the id used, or -1 when storage is
     * unavailable or the file cannot be written.
     */
    public int SaveProject(int mType, int mProjectID, ArrayList<String> path) {
        if (StorageStateCheck() == false)
            return -1;

        ContentDB mContentDB = new ContentDB(mContext);
        SQLiteDatabase db = mContentDB.getWritableDatabase();

        long SelectThemeID = -1;
        if (mType == 1001) {
            SelectThemeID = 9999999999999L;
        } else if (mType == 1002) {
            ArrayList<String> mSlideShowIds = new ArrayList<>();
            Cursor cursor = db.query("contentbox", new String[]{"id", "type"}, "type = ?", new String[]{"13"}, null, null, null);
            while (cursor.moveToNext()) {
                mSlideShowIds.add(cursor.getString(0));
            }
            cursor.close();
            if (mSlideShowIds.size() > 0) {
                SelectThemeID = Long.parseLong(mSlideShowIds.get((int) (Math.random() * mSlideShowIds.size())));
            }
        }

        if (mProjectID == -1) {
            ContentValues values = new ContentValues();
            values.put("type", mType);
            values.put("selectid", SelectThemeID);
            mProjectID = (int) db.insert("mydraft", null, values);
        }
        Log.d(TAG, "mProjectID:" + mProjectID);

        File mDir = new File(mContext.getExternalFilesDir(null).toString() + "/Project/" + mProjectID + "/");
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        File mFile = new File(mDir.getAbsolutePath(), "describe.json");
        if (mFile.exists()) {
            mFile.delete();
        }

        FileOutputStream out = null;
        JsonWriter writer = null;
        try {
            out = new FileOutputStream(mFile);
            writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));

            writer.beginObject();
            writer.name("ProjectVersion").value(mProjectVersion);
            writer.name("SelectThemeID").value(SelectThemeID);
            writer.name("FilePath");
            writeStringArrayList(writer, path);
            writer.name("DefaultSort").value(false);
            writer.endObject();
            writer.close();

            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + mFile.getAbsolutePath())));
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
            mContentDB.close();
            return -1;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException re) {
                    Log.e(TAG, "RuntimeException: ", re);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The row gets the checksum of the finished file, which MyDraftActivity checks before it
        // lists the draft.
        try {
            ContentValues values = new ContentValues();
            values.put("type", mType);
            values.put("selectid", SelectThemeID);
            values.put("lmdfytime", mFile.lastModified());
            values.put("checksum", SHA1.CheckSum(mFile));
            if (db.update("mydraft", values, "id = ?", new String[]{String.valueOf(mProjectID)}) == 0) {
                values.put("id", mProjectID);
                db.insert("mydraft", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        db.close();
        mContentDB.close();
        return mProjectID;
    }
}
