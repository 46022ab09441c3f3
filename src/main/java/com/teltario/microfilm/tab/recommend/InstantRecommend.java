/*
 * Writes a recommendation project as a describe.json file under the app's external files
 * directory, in a Recommend/<id>/ folder, and records it in the myrecommend table of ContentDB.
 * SaveProject drives the work. It checks storage with StorageStateCheck, picks a project id (from
 * getProjectExist, from MAX(id) + 1, or from the caller), and chooses a theme id based on the
 * type. It then writes the JSON through JsonWriter and writeStringArrayList, asks the media
 * scanner to scan the file, and finally inserts or updates the table row with the file's
 * modification time and SHA1 checksum. Each method opens and closes its own ContentDB helper, and
 * mSlideShowIds is refilled on every type-1002 save.
 */
package com.teltario.microfilm.tab.recommend;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.JsonWriter;
import android.util.Log;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.util.SHA1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class InstantRecommend {
    private final String TAG = "InstantRecommend";
    /**
     * Written as ProjectVersion into every describe.json; nothing in this class changes it.
     */
    private long mProjectVersion = 1L;
    protected Context mContext;
    /**
     * Ids of contentbox rows with type 13, cleared and refilled on each type-1002 save so that one
     * can be picked at random.
     */
    private ArrayList<String> mSlideShowIds = new ArrayList<>();
    public InstantRecommend(Context context){
        mContext = context;
    }

    /**
     * Returns false when external storage is not mounted or getExternalFilesDir(null) is null;
     * callers return -1 before touching the database, because the project folder path is built
     * from that directory.
     */
    public boolean StorageStateCheck(){
        boolean Status = true;
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED) || mContext.getExternalFilesDir(null) == null) {
            Status = false;
            Log.e(TAG,"External Storage get failed, State:" + Environment.getExternalStorageState());
        }
        return Status;
    }

    /**
     * Returns the id of the last row the query yields for type 1001 or 1002, or -1 when there is
     * none or storage is unavailable; with no ORDER BY, which row is last depends on SQLite's row
     * order.
     */
    public int getProjectExist(){
        int mProjectID = -1;

        if(StorageStateCheck() == false)
            return mProjectID;

        ContentDB mContentDB = new ContentDB(mContext);
        SQLiteDatabase db = mContentDB.getWritableDatabase();

        String sql = "SELECT * FROM myrecommend WHERE type = 1001 OR type = 1002";
        Cursor mCursor = db.rawQuery(sql, null);
        Log.d(TAG, "mCursor: " + mCursor.getCount());
        if(mCursor.getCount() > 0){
            mCursor.moveToLast();
            mProjectID = mCursor.getInt(mCursor.getColumnIndex("id"));
        }
        mCursor.close();
        db.close();
        mContentDB.close();

        return mProjectID;
    }

    /**
     * With mProjectID == -1, this reuses an existing 1001/1002 project id or else allocates
     * MAX(id) + 1, then inserts. Any other value writes to mProjectID + 1 and updates that row,
     * inserting it if absent. Returns the id used, or -1 when storage is unavailable or the file
     * cannot be written.
     */
    public int SaveProject(int mType, int mProjectID, ArrayList<String> path, String recommendType) {
        if(StorageStateCheck() == false)
            return -1;

        boolean mCursorUpdate = false;
        ContentDB mContentDB = new ContentDB(mContext);
        SQLiteDatabase db = mContentDB.getWritableDatabase();
        Log.e(TAG, "before mProjectID:" + mProjectID);

        if (mProjectID == -1) {
            mProjectID = getProjectExist();
            if (mProjectID == -1) {
                String sql = "SELECT MAX(id) AS max_id FROM myrecommend";
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    // The next id follows the largest one in the table: with ids 1 to 4 present,
                    // this gives 5.
                    mProjectID = cursor.getInt(0) + 1;
                }
                cursor.close();
            }
        } else {
            // A caller-supplied id is shifted by one, so passing 6 writes
            // Recommend/7/describe.json and targets row 7.
            mProjectID += 1;
            mCursorUpdate = true;
        }

        Log.e(TAG, "mProjectID:" + mProjectID + ", mCursorUpdate:" + mCursorUpdate);

        // The directory is non-null here because StorageStateCheck passed above; the folder name
        // is the chosen id, for example Recommend/5/.
        File mDir = new File(mContext.getExternalFilesDir(null).toString() + "/Recommend/" + mProjectID + "/");
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        File mFile = new File(mDir.getAbsolutePath(), "describe.json");
        try {
            // createNewFile returns false when describe.json already exists, so the old file is
            // deleted and created again.
            if (!mFile.createNewFile()) {
                mFile.delete();
                if (!mFile.createNewFile()) {
                    Log.e(TAG, "JSON file create failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long SelectThemeID = -1;
        // Type 1001 gets the fixed value 9999999999999 and type 1002 gets a random slideshow id;
        // any other type, or 1002 with no type-13 rows, keeps -1.
        if (mType == 1001) {
            SelectThemeID = 9999999999999L;
        } else if (mType == 1002) {
            mSlideShowIds.clear();
            Cursor cursor = db.query("contentbox", new String[]{"id", "type"}, "type =13", null, null, null, null);
            if (cursor.moveToFirst()){
                do {
                    mSlideShowIds.add(cursor.getString(0));
                    cursor.getString(0);
                } while(cursor.moveToNext());
            }
            cursor.close();
            if (!mSlideShowIds.isEmpty()) {
                // Math.random() is in [0, 1), so the index falls in 0..size-1; with 3 ids, a draw
                // of 0.7 gives index 2.
                int randomNum = (int)(Math.random()*mSlideShowIds.size());
                // The id column is read as a string, so it must parse as a long.
                SelectThemeID = Long.parseLong(mSlideShowIds.get(randomNum));
            }
        }

        FileOutputStream out = null;
        JsonWriter writer = null;
        try {
            out = new FileOutputStream(mFile);
            writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));

            // Resulting object: Type, ProjectVersion, SelectThemeID, FilePath as an array of the
            // paths in list order, and DefaultSort false.
            writer.beginObject();
            writer.name("Type").value(recommendType);
            writer.name("ProjectVersion").value(mProjectVersion);
            writer.name("SelectThemeID").value(SelectThemeID);
            writer.name("FilePath");
            writeStringArrayList(writer, path);
            writer.name("DefaultSort").value(false);
            writer.endObject();
            // Closed before the scan broadcast so that the scanned file holds the complete UTF-8
            // content.
            writer.close();

            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + mFile.getAbsolutePath())));

        } catch (Exception e) {
            // On any write failure the connection is released and -1 returned, so no table row is
            // written for this id.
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
                }catch (RuntimeException re){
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

        try {
            // The row is written after the file so that lmdfytime and checksum describe the final
            // content.
            if (mCursorUpdate) {
                ContentValues values = new ContentValues();
                values.put("type", mType);
                values.put("selectid", SelectThemeID);
                values.put("lmdfytime", mFile.lastModified());
                values.put("checksum", SHA1.CheckSum(mFile));
                // update returns the number of rows changed; 0 means row mProjectID does not
                // exist, so it is inserted with the same values plus its id.
                if (db.update("myrecommend", values, "id = " + mProjectID, null) == 0) {
                    values = new ContentValues();
                    values.put("id", mProjectID);
                    values.put("type", mType);
                    values.put("lmdfytime", mFile.lastModified());
                    values.put("selectid", SelectThemeID);
                    values.put("checksum", SHA1.CheckSum(mFile));
                    db.insert("myrecommend", null, values);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("id", mProjectID);
                values.put("type", mType);
                values.put("lmdfytime", mFile.lastModified());
                values.put("selectid", SelectThemeID);
                values.put("checksum", SHA1.CheckSum(mFile));
                db.insert("myrecommend", null, values);
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        db.close();
        mContentDB.close();
        return mProjectID;
    }

    /**
     * Writes the list as a JSON array of strings in index order; an empty list yields [].
     */
    protected void writeStringArrayList(JsonWriter writer, ArrayList<String> mArrayList) throws IOException {
        writer.beginArray();
        for (int i = 0; i < mArrayList.size(); i++) {
            writer.value(mArrayList.get(i));
        }
        writer.endArray();
    }
}
