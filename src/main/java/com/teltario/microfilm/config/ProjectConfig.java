/*
 * Saves an editing project as a JSON draft named describe.json under the app's external files
 * directory in Recommend/<id>/, records it as a row in the myrecommend SQLite table, and reads
 * such drafts back into a map from key name to value. The activity's type picks the format: a
 * MicroMovieActivity gets the per-theme draft from saveJsonDraft, and a VideoShowActivity gets the
 * clip-and-subtitle draft from saveVideoShowJsonDraft, which also has a thumbnail written on a
 * background thread. ReadProject and readVideoShowDraft parse the key names those two writers
 * produce. getTempDraftSha1 writes the same draft into a .temp folder and hashes it. Each public
 * entry point except ProjectCurrentVersion calls StorageStateCheck before building any path.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.roi.ImageEditorInfo;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.SHA1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Works on the activity passed to the constructor and stored in the inherited mActivity field.
 * Every save and read resolves its folder from that activity's external files directory, and the
 * activity's type decides which JSON layout is written.
 */
public class ProjectConfig extends Config {

    private static final String TAG = "ProjectConfig";
    /**
     * Written into every draft as ProjectVersion and returned by ProjectCurrentVersion. The
     * readers only pass the stored value back in their maps and do not compare it.
     */
    private long mProjectVersion = 1L;
    /**
     * Written into every draft as CreatedByInstant. It is fixed for the lifetime of this object.
     */
    private boolean mIsFromInstant;

    /**
     * isFromInstant is kept only so the draft writers can record it. The activity must be either a
     * MicroMovieActivity or a VideoShowActivity for the save methods to write anything.
     */
    public ProjectConfig(Activity mActivity, boolean isFromInstant) {
        this.mActivity = mActivity;
        this.mIsFromInstant = isFromInstant;
    }

    /**
     * Returns false unless external storage reports MEDIA_MOUNTED and the activity's external
     * files directory resolves. The callers then skip the getExternalFilesDir(null).toString()
     * call, which would fail on a null directory.
     */
    public boolean StorageStateCheck(){
        boolean ret = true;
        // Get Current State & if it's not available, CANCEL the request.
        if ((!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                || mActivity.getExternalFilesDir(null) == null){
            Log.e(TAG, "External Storage get failed, State:"+Environment.getExternalStorageState());
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the format version this object writes, currently 1.
     */
    public long ProjectCurrentVersion(){
        return mProjectVersion;
    }

    /**
     * mProjectInfo is a slot-indexed bag. The shown code uses these slots: 0 theme id (Long), 1
     * theme info, 2 file paths, 3 and 4 ROI arrays, 5 DefaultSort, 6 and 7 mix lists, 8 slide
     * speed, 9 IsInstagram, 10 video uri, 11 title, 12 theme name, 13 clip list and 14 subtitle
     * map. A ProjectID of -1 asks for a new id. Otherwise an existing row is updated in place
     * unless its second column holds "1001" or "1002", in which case the draft is saved under a
     * new id.
     */
    public int SaveProject(int projectType,int ProjectID, SparseArray<Object> mProjectInfo) {
        // Abandon saving project if get storage state failed.
        if (!StorageStateCheck()) return -1;

        // The database is opened once here, and every return path below closes both db and
        // contentDB before leaving.
        ContentDB contentDB = new ContentDB(mActivity);
        SQLiteDatabase db = contentDB.getWritableDatabase();

        boolean mCursorUpdate = false;
        int mProjectID = ProjectID;

        // New project: the id is one past the largest id in the table. For example, with ids 3 and
        // 7 present, the draft goes to Recommend/8/.
        if (mProjectID == -1){
            Cursor cursor = db.rawQuery("SELECT MAX(id) AS max_id FROM myrecommend", null);

            if (cursor.moveToFirst()) {
                mProjectID = cursor.getInt(0) + 1;
            }

            cursor.close();
        } else {
            // The id is spliced into the SQL text directly. It is an int, so the query string is
            // just digits.
            Cursor cursor =
                    db.rawQuery("SELECT * FROM myrecommend WHERE id = " + mProjectID, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Column 1 of the row, as returned by SELECT *, is compared as text. A row marked
                // 1001 or 1002 is left untouched, and the save is redirected to a fresh MAX(id)+1
                // id, which then takes the insert path below.
                if (cursor.getString(1).equals("1001") || cursor.getString(1).equals("1002")) {
                    Cursor sCursor = db.rawQuery("SELECT MAX(id) AS max_id FROM myrecommend", null);
                    if (sCursor.moveToFirst()) {
                        mProjectID = sCursor.getInt(0) + 1;
                    }
                    sCursor.close();
                } else {
                    // Only an existing, unmarked row is updated. An id with no row keeps
                    // mCursorUpdate false, so a new row is inserted with that same id.
                    mCursorUpdate = true;
                }
            }

            cursor.close();
        }
        // Create an Object to create a folder.
        Log.d(TAG, "mProjectID:" + mProjectID + ", mCursorUpdate:" + mCursorUpdate);
        // The folder name is the resolved id, so a redirected or new id gets its own directory
        // rather than overwriting the old one.
        File dir = new File(mActivity.getExternalFilesDir(null).toString() // Application dir
                + "/Recommend/" + mProjectID + "/");

        // mkdirs also creates the Recommend parent on the first save. Its result is not checked; a
        // failure shows up later when the file cannot be created or written.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // describe.json is the single draft file per project. ReadProject and readVideoShowDraft
        // look for this exact name.
        File file = new File(dir.getAbsolutePath(), "describe.json");

        // createNewFile returns false when the file already exists, so the old draft is deleted
        // and recreated empty. A failure here is only logged, and the draft writer below still
        // tries to open the path.
        try{
            if (!file.createNewFile()){
                file.delete();
                if (!file.createNewFile()){
                    Log.e(TAG, "JSON file create failed");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The micro-movie draft is written synchronously, and failure aborts before any database
        // change. The video-show path below does not check the writer's result.
        if (mActivity instanceof MicroMovieActivity) {
            if (!saveJsonDraft(file, mProjectInfo)) {
                db.close();
                contentDB.close();
                return -1;
            }
        } else if (mActivity instanceof VideoShowActivity) {
            ((VideoShowActivity) mActivity).showDialog();
            // Slot 13 holds the clip list that saveVideoShowJsonDraft writes as UserVideoInfo.
            // Without it the dialog opened just above is closed with false and nothing is written.
            ArrayList<VideoShow.UserVideoInfo> userVideoInfo =
                    (ArrayList<VideoShow.UserVideoInfo>) mProjectInfo.get(13);
            if (userVideoInfo == null || userVideoInfo.size() < 0) {
                ((VideoShowActivity) mActivity).closeDialog(false);
                db.close();
                contentDB.close();
                return -1;
            }
            // The thumbnail is produced off the calling thread, because building it may mean
            // waiting on another thread. Meanwhile the JSON draft and database row are written on
            // the calling thread, so SaveProject can return before thumbnail.jpg exists.
            new Thread() {
                @Override
                public void run() {
                    // The activity's cached draft thumbnail is reused when present.
                    Bitmap thumbnail = ((VideoShowActivity) mActivity).getDraftThumbnail();
                    if (thumbnail == null) {
                        // No cached thumbnail: the activity starts a producer thread, and join
                        // blocks this background thread until it ends. The thumbnail is then
                        // fetched again, and it can still be null.
                        Thread task = ((VideoShowActivity) mActivity).createDraftThumbnail();
                        try {
                            task.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        thumbnail = ((VideoShowActivity) mActivity).getDraftThumbnail();
                    }
                    // dir is captured from the enclosing method, so thumbnail.jpg lands next to
                    // describe.json in the same project folder.
                    saveDraftThumbnail(dir.getAbsolutePath(), thumbnail);
                    // closeDialog touches the UI, so it is posted to the main thread. It runs only
                    // after the thumbnail write has finished, whether that write succeeded or not.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((VideoShowActivity) mActivity).closeDialog(true);
                        }
                    });
                }
            }.start();

            // Writes the clip-and-subtitle layout into the file recreated above. Its boolean
            // result is ignored here, so the row below is still written and the id is still
            // returned.
            saveVideoShowJsonDraft(file, mProjectInfo);
        }

        try {
            // Both branches store the file's modification time and its SHA-1 taken after the draft
            // was written. getTempDraftSha1 produces a hash of the same form for comparison
            // against this stored checksum.
            if (mCursorUpdate){
                ContentValues values = new ContentValues();
                // The cast unboxes slot 0. A null slot throws, the catch below only logs it, and
                // no row is written, while the method still returns the id.
                values.put("selectid", (long) mProjectInfo.get(0));
                values.put("lmdfytime", file.lastModified());
                values.put("checksum", SHA1.CheckSum(file));
                String output_video_path = (String) mProjectInfo.get(11);
                // A non-empty slot 11 becomes the row's title. On update, an empty value leaves
                // the previous title in place instead of blanking it.
                if (!output_video_path.isEmpty()) {
                    values.put("title", output_video_path);
                }
                values.put("videouri", (String) mProjectInfo.get(10));
                // The update path never writes id or type, so a row keeps the type it was created
                // with.
                db.update("myrecommend", values, "id = " + mProjectID, null);
            } else {
                ContentValues values = new ContentValues();
                values.put("id", mProjectID);
                // Stored in the type column. Column 1 of a later SELECT * is compared against
                // "1001" and "1002" on the next save.
                values.put("type", projectType);
                values.put("lmdfytime", file.lastModified());
                values.put("selectid", (long) mProjectInfo.get(0));
                values.put("checksum", SHA1.CheckSum(file));
                String output_video_path = (String) mProjectInfo.get(11);
                if (!output_video_path.isEmpty()) {
                    values.put("title", output_video_path);
                }
                values.put("videouri", (String) mProjectInfo.get(10));
                // Insert uses the id chosen above explicitly rather than relying on
                // auto-assignment. This keeps the folder name and the row id the same.
                db.insert("myrecommend", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closed on the success path too. The thumbnail thread does not use the database, so
        // closing here does not affect it.
        db.close();
        contentDB.close();

        // Returns the id actually used, which differs from ProjectID when a new id was allocated.
        // Returns -1 only when storage is unavailable, the clip list is missing or the micro-movie
        // draft cannot be written.
        return mProjectID;
    }

    /**
     * Writes the current draft to .temp/<tempPath> with the same writer SaveProject uses and
     * returns that file's SHA-1. An empty string means storage was unavailable, mProjectInfo was
     * null, the file could not be created or written, hashing failed, or the activity is neither
     * draft type.
     */
    public String getTempDraftSha1(String tempPath, SparseArray<Object> mProjectInfo) {
        String mProjectSha1 = "";
        // Abandon saving project if get storage state failed.
        if (!StorageStateCheck() || mProjectInfo == null) {
            return mProjectSha1;
        }

        // Create an Object to create a folder.
        File dir = new File(mActivity.getExternalFilesDir(null).toString() // Application dir
                + "/.temp/");

        // .temp is separate from Recommend, so this hash can be taken without disturbing any saved
        // draft or database row.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir.getAbsolutePath(), tempPath);

        try{
            // As in SaveProject, an existing temp file is deleted and recreated. Here a failure
            // returns "" at once instead of carrying on.
            if (!file.createNewFile()){
                file.delete();
                if (!file.createNewFile()){
                    Log.e(TAG, "JSON file create failed");
                    return mProjectSha1;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return mProjectSha1;
        }
        boolean isDraftSaved = false;
        // For a VideoShowActivity no thumbnail thread or dialog is started. Only the JSON text is
        // produced for hashing.
        if (mActivity instanceof MicroMovieActivity) {
            isDraftSaved = saveJsonDraft(file, mProjectInfo);
        } else if (mActivity instanceof VideoShowActivity) {
            isDraftSaved = saveVideoShowJsonDraft(file, mProjectInfo);
        }
        // Hashing only a fully written draft keeps a partial file from producing a checksum that
        // could match by chance.
        if (isDraftSaved) {
            try {
                mProjectSha1 = SHA1.CheckSum(file);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mProjectSha1;
    }

    /**
     * Parses a micro-movie describe.json from Recommend/<mProjectName>/ into a map keyed by the
     * JSON names. Values are converted to the Java types the saver used, for example int[] for
     * OrderList_ and SparseIntArray for OrderMappingElementList_. It returns null when storage is
     * unavailable, the file is missing, or any parse step throws.
     */
    public HashMap<String, Object> ReadProject(String mProjectName) {

        HashMap<String, Object> mObject =  null;
        File mFile = null;

        // mFile stays null when storage is unavailable, and the check below turns that into the
        // same null result as a missing file.
        if (StorageStateCheck()) {
            mFile = new File(
                    mActivity.getExternalFilesDir(null).toString()
                            + "/Recommend/" + mProjectName + "/",
                    "describe.json");
        }

        if (mFile == null || !mFile.exists()){
            Log.e(TAG, "File not found!");
            return null;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(mFile);
            // The draft was written as UTF-8 by saveJsonDraft, so it is decoded the same way.
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            mObject = new HashMap<>();

            // The draft is one flat object. Per-theme values carry the theme id in the key itself,
            // for example OrderList_42 or userFontSize420.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                // Exact names are fixed, project-wide keys. The contains() checks match the
                // per-theme keys whose suffix varies.
                if (name.equals("ProjectVersion")){
                    mObject.put(name, reader.nextLong());
                } else if (name.equals("CreatedByInstant")){
                    mObject.put(name, reader.nextBoolean());
                } else if (name.equals("SelectThemeID")){
                    mObject.put(name, reader.nextLong());
                } else if (name.equals("SelectThemeName")){
                    mObject.put(name, reader.nextString());
                } else if (name.equals("SlideSpeed")) {
                    // JsonReader has no float accessor, so the value is read as double and
                    // narrowed. The other float fields below are handled the same way.
                    mObject.put(name, (float) reader.nextDouble());
                } else if (name.equals("IsInstagram")) {
                    mObject.put(name, reader.nextBoolean());
                } else if (name.contains("OrderList_")){
                    ArrayList<Integer> mList = readIntegerArrayList(reader);
                    int[] mArray = new int[mList.size()];
                    for (int i = 0; i < mList.size(); i++) {
                        mArray[i] = mList.get(i);
                    }
                    mObject.put(name, mArray);
                } else if (name.contains("CenterX_")){
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    float[] mArray = new float[mList.size()];
                    for (int i = 0; i < mList.size(); i++) {
                        mArray[i] = mList.get(i);
                    }
                    mObject.put(name, mArray);
                } else if (name.contains("CenterY_")){
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    float[] mArray = new float[mList.size()];
                    for (int i = 0; i < mList.size(); i++) {
                        mArray[i] = mList.get(i);
                    }
                    mObject.put(name, mArray);
                } else if (name.contains("NeedReScan_")){
                    mObject.put(name, reader.nextBoolean());
                } else if (name.contains("OrderType_")){
                    mObject.put(name, reader.nextInt());
                } else if (name.contains("NormalOrderPath_")) {
                    ArrayList<String> mList = readStringArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("mIsUserSelectMusic")){
                    mObject.put(name, reader.nextBoolean());
                } else if (name.contains("filename")) {
                    mObject.put(name, reader.nextString());
                } else if (name.contains("starttime")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.contains("endtime")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.contains("CreateDate")) {
                    mObject.put(name, reader.nextLong());
                } else if (name.contains("userString")) {
                    ArrayList<String> mList = readStringArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("userSubTitleNumber")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.contains("userFontType")) {
                    mObject.put(name, reader.nextLong());
                } else if (name.contains("userFontSize")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.contains("userStartTime")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.contains("userSubTitle")) {
                    ArrayList<String> mList = readStringArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("userColor")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.contains("userDuration")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.contains("userPosX")) {
                    mObject.put(name, (float)reader.nextDouble());
                } else if (name.contains("userPosY")) {
                    mObject.put(name, (float)reader.nextDouble());
                } else if (name.contains("userAngle")) {
                    mObject.put(name, (float)reader.nextDouble());
                } else if (name.equals("ThemeId")) {
                    ArrayList<Long> mList = readLongArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.equals("FilePath")) {
                    ArrayList<String> mList = readStringArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.equals("ROI_X")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    float[] mArray = new float[mList.size()];
                    for (int i = 0; i < mList.size(); i++) {
                        mArray[i] = mList.get(i);
                    }
                    mObject.put(name, mArray);
                } else if (name.equals("ROI_Y")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    float[] mArray = new float[mList.size()];
                    for (int i = 0; i < mList.size(); i++) {
                        mArray[i] = mList.get(i);
                    }
                    mObject.put(name, mArray);
                } else if (name.equals("DefaultSort")) {
                    mObject.put(name, reader.nextBoolean());
                } else if (name.equals("EditSlogan")) {
                    mObject.put(name, reader.nextBoolean());
                } else if (name.equals("day")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.equals("month")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.equals("year")) {
                    mObject.put(name, reader.nextInt());
                } else if (name.equals("MIXThemeIdList")) {
                    ArrayList<Long> mList = readLongArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.equals("MIXThemeBoundaryList")) {
                    ArrayList<Integer> mList = readIntegerArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("OrderMappingElementList_")) {
                    ArrayList<Integer> list = readIntegerArrayList(reader);
                    SparseIntArray mList = new SparseIntArray(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        mList.put(i,list.get(i));
                    }
                    mObject.put(name, mList);
                } else if (name.contains("AimRatioX_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("AimRatioY_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("IsFitBtnSelected_")) {
                    ArrayList<Boolean> mList = readBooleanArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("ColorButtonIndex_")) {
                    ArrayList<Integer> mList = readIntegerArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("BlurProgress_")) {
                    ArrayList<Integer> mList = readIntegerArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("IsBlurMode_")) {
                    ArrayList<Boolean> mList = readBooleanArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("IsStateChanged_")) {
                    ArrayList<Boolean> mList = readBooleanArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("EffectRatioW_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("EffectRatioH_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("RelativeImgCenterPosX_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("RelativeImgCenterPosY_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("RelativeImgScaleX_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("RelativeImgScaleY_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("RelativeImgRotateAngle_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("RegionMatrixValues_")) {
                    float[][] array = readDoubleFloatArray(reader);
                    ArrayList<float[]> mList = new ArrayList<>(array.length);
                    Collections.addAll(mList, array);
                    mObject.put(name, mList);
                } else if (name.contains("InitDoneScaleX_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("InitDoneScaleY_")) {
                    ArrayList<Float> mList = readFloatArrayList(reader);
                    mObject.put(name, mList);
                } else if (name.contains("Color_")) {
                    ArrayList<Integer> mList = readIntegerArrayList(reader);
                    mObject.put(name, mList);
                } else {
                    // Unknown names are skipped, so a draft with extra keys still loads and the
                    // extra values are dropped.
                    reader.skipValue();
                }
            }
            reader.endObject();

            // The reader is closed explicitly only on success. On failure the catch closes the
            // underlying stream instead.
            reader.close();
            in.close();

        } catch (Exception e) {
            // Any type mismatch or malformed JSON ends here, and the caller receives null rather
            // than a half-filled map.
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            return null;
        }

        return mObject;
    }

    /**
     * Parses a video-show describe.json from Recommend/<mProjectName>/ into a map. The clip list
     * becomes an ArrayList of UserVideoInfo and the subtitle map a LongSparseArray keyed by theme
     * id. It returns null for missing storage, a missing file, or any parse error.
     */
    public HashMap<String, Object> readVideoShowDraft(String mProjectName) {
        HashMap<String, Object> mObject =  null;
        File mFile = null;
        if (StorageStateCheck()) {
            mFile = new File(mActivity.getExternalFilesDir(null).toString() +
                    "/Recommend/" + mProjectName + "/", "describe.json");
        }
        if (mFile == null || !mFile.exists()) {
            Log.e(TAG, "File not found!");
            return null;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(mFile);
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            mObject = new HashMap<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Fixed keys are matched exactly. Subtitle keys written as name-index, such as
                // userFontType-2, fall to the contains() tests in the default branch.
                switch (name) {
                    case "ProjectVersion":
                        mObject.put(name, reader.nextLong());
                        break;
                    case "CreatedByInstant":
                        mObject.put(name, reader.nextBoolean());
                        break;
                    case "SelectThemeID":
                        mObject.put(name, reader.nextLong());
                        break;
                    case "SelectThemeName":
                        mObject.put(name, reader.nextString());
                        break;
                    // UserVideoInfo is an object whose member names are "0", "1", and so on. The
                    // list follows the order of the members in the file, not the numeric value of
                    // the names.
                    case "UserVideoInfo":
                        ArrayList<VideoShow.UserVideoInfo> userVideoInfoList = new ArrayList<>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            // Fields missing from a clip object keep the defaults of a new
                            // UserVideoInfo, and unknown fields are skipped.
                            reader.nextName(); // just index
                            VideoShow.UserVideoInfo userVideoInfo = new VideoShow.UserVideoInfo();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String subName = reader.nextName();
                                switch (subName) {
                                    case "path":
                                        userVideoInfo.path = reader.nextString();
                                        break;
                                    case "trimStartTimeMs":
                                        userVideoInfo.trimStartTimeMs = reader.nextLong();
                                        break;
                                    case "trimEndTimeMs":
                                        userVideoInfo.trimEndTimeMs = reader.nextLong();
                                        break;
                                    case "scaleType":
                                        userVideoInfo.scaleType = reader.nextInt();
                                        break;
                                    case "volume":
                                        userVideoInfo.volume = (float) reader.nextDouble();
                                        break;
                                    default:
                                        reader.skipValue();
                                }
                            }
                            reader.endObject();
                            userVideoInfoList.add(userVideoInfo);
                        }
                        reader.endObject();
                        mObject.put(name, userVideoInfoList);
                        break;
                    case "ThemeSubtitleMap":
                        LongSparseArray<SparseArray<String>> themeSubtitleMap = new LongSparseArray<>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            // Each member name is the theme id as text. A name that is not a
                            // number makes parseLong throw, and the whole read returns null.
                            long themeId = Long.parseLong(reader.nextName());
                            SparseArray<String> themeSubtitle = new SparseArray<>();
                            String changeSubtitle = null;
                            int subtitleIndex = -1;
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String subName = reader.nextName();
                                switch (subName) {
                                    case "ChangeSubtitle":
                                        changeSubtitle = reader.nextString();
                                        break;
                                    case "SubtitleIndex":
                                        subtitleIndex = reader.nextInt();
                                        // A negative index is ignored. An index that arrives
                                        // before any ChangeSubtitle in its object is stored with a
                                        // null text.
                                        if (subtitleIndex >= 0) {
                                            themeSubtitle.put(subtitleIndex, changeSubtitle);
                                        }
                                        break;
                                    default:
                                        reader.skipValue();
                                }
                            }
                            reader.endObject();
                            // Each ChangeSubtitle is stored under the SubtitleIndex that follows
                            // it. A theme object with no SubtitleIndex is dropped.
                            if (themeSubtitle.size() > 0) {
                                themeSubtitleMap.put(themeId, themeSubtitle);
                            }
                        }
                        reader.endObject();

                        mObject.put(name, themeSubtitleMap);
                        break;
                    case "mIsUserSelectMusic":
                        mObject.put(name, reader.nextBoolean());
                        break;
                    case "mMusicPath":
                        mObject.put(name, reader.nextString());
                        break;
                    case "mMusicStartTime":
                        mObject.put(name, reader.nextInt());
                        break;
                    case "mMusicEndTime":
                        mObject.put(name, reader.nextInt());
                        break;
                    case "userSubTitleNumber":
                        mObject.put(name, reader.nextInt());
                        break;
                    default:
                        // userSubTitleNumber is matched exactly above, so this contains() test
                        // sees only the per-subtitle userSubTitle-i keys.
                        if (name.contains("userSubTitle")) {
                            ArrayList<String> mList = readStringArrayList(reader);
                            mObject.put(name, mList);
                        } else if (name.contains("userFontType")) {
                            mObject.put(name, reader.nextLong());
                        } else if (name.contains("userFontSize")) {
                            mObject.put(name, reader.nextInt());
                        } else if (name.contains("userStartTime")) {
                            mObject.put(name, reader.nextInt());
                        } else if (name.contains("userColor")) {
                            mObject.put(name, reader.nextInt());
                        } else if (name.contains("userDuration")) {
                            mObject.put(name, reader.nextInt());
                        } else if (name.contains("userPosX")) {
                            mObject.put(name, (float) reader.nextDouble());
                        } else if (name.contains("userPosY")) {
                            mObject.put(name, (float) reader.nextDouble());
                        } else if (name.contains("userAngle")) {
                            mObject.put(name, (float) reader.nextDouble());
                        } else {
                            reader.skipValue();
                        }
                        break;
                }
            }
            reader.endObject();
            reader.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            // Same contract as ReadProject: a failed parse yields null, never a partial map.
            return null;
        }

        return mObject;
    }

    /**
     * Writes the micro-movie layout: project keys first, then each theme's keys suffixed with its
     * id, then the lists ThemeId, FilePath, DefaultSort and the two MIX lists. It returns true
     * only if the document is closed and the media scan broadcast is sent without an exception.
     * Any exception, including a failed cast or unboxing of a slot, is logged and the method
     * returns false.
     */
    private boolean saveJsonDraft(File file, SparseArray<Object> mProjectInfo) {
        FileOutputStream fos = null;
        JsonWriter writer = null;
        boolean isDraftSaved = false;

        try {
            fos = new FileOutputStream(file);
            writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.beginObject();

            writer.name("ProjectVersion").value(mProjectVersion);
            writer.name("CreatedByInstant").value(mIsFromInstant);
            // Slots 0 and 12 are optional. When absent, ReadProject's map simply lacks
            // SelectThemeID and SelectThemeName.
            if (mProjectInfo.get(0) != null) {
                writer.name("SelectThemeID")
                        .value((long) mProjectInfo.get(0));
            }
            if (mProjectInfo.get(12) != null) {
                writer.name("SelectThemeName")
                        .value((String)mProjectInfo.get(12));
            }

            // In mode 1002, slots 8 and 9 must hold a Float and a Boolean. A null in either throws
            // while unboxing, and the save fails.
            if (mActivity instanceof MicroMovieActivity &&
                    ((MicroMovieActivity)mActivity).getMode() == 1002) {
                writer.name("SlideSpeed").value((float) mProjectInfo.get(8));
                writer.name("IsInstagram").value((boolean) mProjectInfo.get(9));
            }

            // In this layout slot 1 is a list of ThemeInfo, while saveVideoShowJsonDraft reads the
            // same slot as a single ThemeInfo.
            ArrayList<ThemeInfo> mThemeInfo = (ArrayList<ThemeInfo>) mProjectInfo.get(1);
            ArrayList<Long> mThemeID = new ArrayList<>();

            for (int i = 0;i < mThemeInfo.size(); i++) {
                long themeId = mThemeInfo.get(i).mThemeID;
                mThemeID.add(themeId);

                // Order and image-editor keys are written only for themes that have an order list.
                // ReadProject finds none of them for other themes.
                if (mThemeInfo.get(i).mOrderList != null) {
                    writer.name("OrderList_" + themeId);
                    writeIntegerArray(writer, mThemeInfo.get(i).mOrderList);

                    writer.name("CenterX_" + themeId);
                    writeFloatArray(writer, mThemeInfo.get(i).mOrderCenterX);

                    writer.name("CenterY_" + themeId);
                    writeFloatArray(writer, mThemeInfo.get(i).mOrderCenterY);

                    writer.name("NeedReScan_" + themeId).value(mThemeInfo.get(i).mNeedReScan);
                    writer.name("OrderType_" + themeId).value(mThemeInfo.get(i).mOrderType);

                    // The same mNormalOrderImagePath list from the activity is written under every
                    // theme that has an order list.
                    writer.name("NormalOrderPath_" + themeId);
                    writeStringArrayList(writer,
                            ((MicroMovieActivity)mActivity).mNormalOrderImagePath);

                    // The editor state is looked up per theme id from the activity's
                    // mMicroMovieOrder. It can be null; see the catch below.
                    ImageEditorInfo imageEditorInfo = ((MicroMovieActivity)mActivity)
                                 .mMicroMovieOrder.getImageEditorInfo(themeId);

                    // The NullPointerException catch keeps a theme without editor state from
                    // failing the whole draft. Its editor keys are left out and the loop carries
                    // on with music, subtitles and the remaining themes.
                    try {
                        // The SparseIntArray is copied by position index into a plain list for
                        // writing. ReadProject rebuilds it with the same 0..n-1 keys.
                        ArrayList<Integer> orderMappingElementList = new ArrayList<>();
                        for(int i2 = 0; i2 < imageEditorInfo.mOrderMappingElementList.size(); i2++){
                            orderMappingElementList.add(imageEditorInfo.mOrderMappingElementList.get(i2));
                        }
                        writer.name("OrderMappingElementList_" + themeId);
                        writeIntegerArrayList(writer, orderMappingElementList);

                        writer.name("AimRatioX_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mAimRatioX);

                        writer.name("AimRatioY_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mAimRatioY);

                        writer.name("IsFitBtnSelected_" + themeId);
                        writeBooleanArrayList(writer, imageEditorInfo.mIsFitBtnSelected);

                        writer.name("ColorButtonIndex_" + themeId);
                        writeIntegerArrayList(writer, imageEditorInfo.mColorButtonIndex);

                        writer.name("BlurProgress_" + themeId);
                        writeIntegerArrayList(writer, imageEditorInfo.mBlurProgress);

                        writer.name("IsBlurMode_" + themeId);
                        writeBooleanArrayList(writer, imageEditorInfo.mIsBlurMode);

                        writer.name("IsStateChanged_" + themeId);
                        writeBooleanArrayList(writer, imageEditorInfo.mIsStateChanged);

                        writer.name("EffectRatioW_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mEffectRatioW);

                        writer.name("EffectRatioH_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mEffectRatioH);

                        writer.name("RelativeImgCenterPosX_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mRelativeImgCenterPosX);

                        writer.name("RelativeImgCenterPosY_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mRelativeImgCenterPosY);

                        writer.name("RelativeImgScaleX_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mRelativeImgScaleX);

                        writer.name("RelativeImgScaleY_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mRelativeImgScaleY);

                        writer.name("RelativeImgRotateAngle_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mRelativeImgRotateAngle);

                        ArrayList<float[]> mRegionMatrixValues = imageEditorInfo.mRegionMatrixValues;
                        // toArray sizes the result to at least mSize rows of 9 floats. A list
                        // longer than mSize produces a correspondingly longer array.
                        float[][] regionMatrixValuesArray = mRegionMatrixValues
                                .toArray(new float[imageEditorInfo.mSize][9]);
                        writer.name("RegionMatrixValues_" + themeId);
                        writeDoubleFloatArray(writer,regionMatrixValuesArray);

                        writer.name("InitDoneScaleX_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mInitDoneScaleX);

                        writer.name("InitDoneScaleY_" + themeId);
                        writeFloatArrayList(writer, imageEditorInfo.mInitDoneScaleY);

                        writer.name("Color_" + themeId);
                        writeIntegerArrayList(writer, imageEditorInfo.mColor);
                    } catch (NullPointerException npe){
                        // This warning is the only record that a theme's editor state was missing
                        // from the draft.
                        Log.w(TAG,"SaveProject()...null ImageEditorInfo: "+npe);
                    }
                }

                // Music keys are written only when the user picked music, so a theme without them
                // reads back with no filename, starttime or endtime entries.
                if (mThemeInfo.get(i).mIsUserSelectMusic){
                    writer.name("mIsUserSelectMusic" + themeId)
                            .value(mThemeInfo.get(i).mIsUserSelectMusic);
                    writer.name("filename" + themeId)
                            .value(mThemeInfo.get(i).mMusicPath);
                    writer.name("starttime" + themeId)
                            .value(mThemeInfo.get(i).mMusicStartTime);
                    writer.name("endtime" + themeId)
                            .value(mThemeInfo.get(i).mMusicEndTime);
                }
                // Key is userString plus theme id plus the list index with no separator. For
                // example, theme 15 and entry 3 give userString153.
                for (int j = 0; j < mThemeInfo.get(i).mLiteral.size(); j++) {
                    writer.name("userString" + themeId + String.valueOf(j));
                    writeStringArrayList(writer, mThemeInfo.get(i).mLiteral.get(j));
                }

                // Subtitles are numbered by position in the SparseArray, 0 to size-1, not by the
                // array's keys. userSubTitleNumber records how many were written.
                SparseArray<SubTitle> mUserSubtitle = mThemeInfo.get(i).mUserSubtitle;
                // The count lets a reader loop over the index suffixes. ReadProject checks this
                // name before the userSubTitle lists for the same reason.
                writer.name("userSubTitleNumber" + themeId).value(mUserSubtitle.size());
                for (int j = 0; j < mUserSubtitle.size(); j++) {
                    writer.name("userFontType" +  themeId + String.valueOf(j))
                            .value(mUserSubtitle.valueAt(j).mUserSubtitle.mTypeface);
                    writer.name("userFontSize" +  themeId + String.valueOf(j))
                            .value(mUserSubtitle.valueAt(j).mUserSubtitle.mFontSize);
                    writer.name("userStartTime" +  themeId + String.valueOf(j))
                            .value(mUserSubtitle.valueAt(j).mUserSubtitle.mStartTime);
                    writer.name("userSubTitle" +  themeId + String.valueOf(j));
                    writeStringArrayList(writer, mUserSubtitle.valueAt(j).mString);
                    writer.name("userColor" +  themeId + String.valueOf(j))
                            .value(mUserSubtitle.valueAt(j).mUserSubtitle.mFontColor);
                    writer.name("userDuration" +  themeId + String.valueOf(j))
                            .value(mUserSubtitle.valueAt(j).mUserSubtitle.mDuration);
                    writer.name("userPosX" +  themeId + String.valueOf(j))
                            .value(mUserSubtitle.valueAt(j).mUserSubtitle.mPosX);
                    writer.name("userPosY" +  themeId + String.valueOf(j))
                            .value(mUserSubtitle.valueAt(j).mUserSubtitle.mPosY);
                    writer.name("userAngle" +  themeId + String.valueOf(j))
                            .value(mUserSubtitle.valueAt(j).mUserSubtitle.mAngle);
                }
                // CreateDate is written for every theme, whether or not it has an order list or
                // music.
                writer.name("CreateDate" + themeId)
                        .value(mThemeInfo.get(i).mCreateDate);
            }

            // ThemeId is written after all per-theme keys and collects the ids in list order, so a
            // reader can enumerate the suffixed keys.
            writer.name("ThemeId");
            writeLongArrayList(writer, mThemeID);

            // Slot 2 must be non-null. Its size decides whether ROI_X and ROI_Y are written at
            // all.
            ArrayList<String> mPath = (ArrayList<String>) mProjectInfo.get(2);
            writer.name("FilePath");
            writeStringArrayList(writer, mPath);

            // With no paths, the ROI arrays in slots 3 and 4 are not read, so they may be null in
            // that case.
            if (mPath.size()> 0) {
                writer.name("ROI_X");
                writeFloatArray(writer, (float[]) mProjectInfo.get(3));

                writer.name("ROI_Y");
                writeFloatArray(writer, (float[]) mProjectInfo.get(4));
            }

            // Slots 5, 6 and 7 are required. A null DefaultSort throws while unboxing, and the
            // draft is reported as not saved.
            writer.name("DefaultSort").value((boolean) mProjectInfo.get(5));

            // MIX Theme ID List
            ArrayList<Long> mMixThemeIdList = (ArrayList<Long>) mProjectInfo.get(6);
            writer.name("MIXThemeIdList");
            writeLongArrayList(writer, mMixThemeIdList);

            // MIX Theme Boundary List
            ArrayList<Integer> mMixThemeBoundaryList = (ArrayList<Integer>) mProjectInfo.get(7);
            writer.name("MIXThemeBoundaryList");
            writeIntegerArrayList(writer, mMixThemeBoundaryList);

            writer.endObject();
            writer.close();

            mActivity.getApplicationContext().sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + file.getAbsolutePath())));
            isDraftSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On success the writer is already closed here. On failure a second close may throw,
            // and catching both exception types ensures fos is still closed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    Log.e(TAG, "RuntimeException: ",e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isDraftSaved;
    }

    /**
     * Writes the video-show layout: project keys, the single theme's music and subtitle keys, then
     * the UserVideoInfo and ThemeSubtitleMap objects. It reports success the same way as
     * saveJsonDraft, by returning true only after close and the media scan broadcast.
     */
    private boolean saveVideoShowJsonDraft(File file, SparseArray<Object> mProjectInfo) {
        FileOutputStream fos = null;
        JsonWriter writer = null;
        boolean isDraftSaved = false;

        try {
            fos = new FileOutputStream(file);
            writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.beginObject();

            writer.name("ProjectVersion").value(mProjectVersion);
            writer.name("CreatedByInstant").value(mIsFromInstant);
            if (mProjectInfo.get(0) != null) {
                writer.name("SelectThemeID").value((long)mProjectInfo.get(0));
            }
            if (mProjectInfo.get(12) != null) {
                writer.name("SelectThemeName").value((String)mProjectInfo.get(12));
            }

            // Here slot 1 holds one ThemeInfo. With it null, the music and subtitle keys are left
            // out and the clips are still written.
            ThemeInfo themeInfo = (ThemeInfo) mProjectInfo.get(1);
            if (themeInfo != null) {
                if (themeInfo.mIsUserSelectMusic) {
                    writer.name("mIsUserSelectMusic").value(themeInfo.mIsUserSelectMusic);
                    writer.name("mMusicPath").value(themeInfo.mMusicPath);
                    writer.name("mMusicStartTime").value(themeInfo.mMusicStartTime);
                    writer.name("mMusicEndTime").value(themeInfo.mMusicEndTime);
                }

                SparseArray<SubTitle> userSubtitle = themeInfo.mUserSubtitle;
                // Subtitle keys use a hyphen before the index, for example userColor-2.
                // readVideoShowDraft matches them by contains().
                writer.name("userSubTitleNumber").value(userSubtitle.size());
                for (int i = 0; i < userSubtitle.size(); i++) {
                    // This layout writes each subtitle's mUserSubtitle.mUserString list, whereas
                    // saveJsonDraft writes the SubTitle's mString list.
                    writer.name("userSubTitle" + "-" + i);
                    writeStringArrayList(writer, userSubtitle.valueAt(i).mUserSubtitle.mUserString);
                    writer.name("userFontType" + "-" + i)
                            .value(userSubtitle.valueAt(i).mUserSubtitle.mTypeface);
                    writer.name("userFontSize" + "-" + i)
                            .value(userSubtitle.valueAt(i).mUserSubtitle.mFontSize);
                    writer.name("userStartTime" + "-" + i)
                            .value(userSubtitle.valueAt(i).mUserSubtitle.mStartTime);
                    writer.name("userColor" + "-" + i)
                            .value(userSubtitle.valueAt(i).mUserSubtitle.mFontColor);
                    writer.name("userDuration" + "-" + i)
                            .value(userSubtitle.valueAt(i).mUserSubtitle.mDuration);
                    writer.name("userPosX" + "-" + i)
                            .value(userSubtitle.valueAt(i).mUserSubtitle.mPosX);
                    writer.name("userPosY" + "-" + i)
                            .value(userSubtitle.valueAt(i).mUserSubtitle.mPosY);
                    writer.name("userAngle" + "-" + i)
                            .value(userSubtitle.valueAt(i).mUserSubtitle.mAngle);
                }
            }

            ArrayList<VideoShow.UserVideoInfo> userVideoInfo =
                    (ArrayList<VideoShow.UserVideoInfo>) mProjectInfo.get(13);
            // An empty or missing clip list omits the UserVideoInfo key entirely.
            // readVideoShowDraft then has no UserVideoInfo entry in its map.
            if (userVideoInfo != null && userVideoInfo.size() > 0) {
                writer.name("UserVideoInfo");
                writer.beginObject();
                for (int i = 0; i < userVideoInfo.size(); i++) {
                    // Member names are the list positions as text. The reader ignores them and
                    // relies on the order of the members instead.
                    writer.name(i + "");
                    writer.beginObject();
                    writer.name("path").value(userVideoInfo.get(i).path);
                    writer.name("trimStartTimeMs").value(userVideoInfo.get(i).trimStartTimeMs);
                    writer.name("trimEndTimeMs").value(userVideoInfo.get(i).trimEndTimeMs);
                    writer.name("scaleType").value(userVideoInfo.get(i).scaleType);
                    writer.name("volume").value(userVideoInfo.get(i).volume);
                    writer.endObject();
                }
                writer.endObject();
            }

            LongSparseArray<SparseArray<String>> themeSubtitleMap =
                    (LongSparseArray<SparseArray<String>>) mProjectInfo.get(14);
            // Slot 14 is optional. When present, each theme id maps to its changed subtitles keyed
            // by subtitle index.
            if (themeSubtitleMap != null && themeSubtitleMap.size() > 0) {
                writer.name("ThemeSubtitleMap");
                writer.beginObject();
                for (int i = 0; i < themeSubtitleMap.size(); i++) {
                    // For example, {5: {0:"A", 2:"B"}} is written as
                    // "5":{"ChangeSubtitle":"A","SubtitleIndex":0,"ChangeSubtitle":"B","SubtitleIndex":2}.
                    writer.name(themeSubtitleMap.keyAt(i) + "");
                    writer.beginObject();
                    SparseArray<String> themeSubtitleList = themeSubtitleMap.valueAt(i);
                    // Every pair goes into the same theme object under the repeated names
                    // "ChangeSubtitle" and "SubtitleIndex". readVideoShowDraft restores every
                    // pair per theme.
                    for (int j = 0; j < themeSubtitleList.size(); j++) {
                        writer.name("ChangeSubtitle").value(themeSubtitleList.valueAt(j));
                        writer.name("SubtitleIndex").value(themeSubtitleList.keyAt(j));
                    }
                    writer.endObject();
                }
                writer.endObject();
            }

            writer.endObject();
            writer.close();

            // As in saveJsonDraft, the file is announced to the media scanner only after the
            // document is complete.
            mActivity.getApplicationContext().sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + file.getAbsolutePath())));
            isDraftSaved = true;
        } catch (Exception e) {
            Log.w(TAG, "saveVideoShowJsonDraft Exception: ",e);
        } finally {
            // Same double-close handling as saveJsonDraft. A failing close here is logged, and the
            // stream is still released.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException e){
                    Log.e(TAG, "RuntimeException: ",e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isDraftSaved;
    }

    /**
     * Replaces thumbnail.jpg in the given folder with a JPEG of the bitmap at quality 80. Errors
     * are only logged, and the caller gets no result.
     */
    private void saveDraftThumbnail(String filePath, Bitmap image) {
        String path = filePath;
        // The file sits in the project folder next to describe.json.
        File file = new File(path, "thumbnail.jpg");
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos = null;
        try {
            // Opening the stream creates the file before compress runs. A null bitmap therefore
            // leaves an empty thumbnail.jpg behind.
            fos = new FileOutputStream(file);
            // Quality 80 on the 0-100 scale of Bitmap.compress.
            image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            // A null bitmap from getDraftThumbnail is caught here, so the thumbnail thread still
            // goes on to close the dialog.
            npe.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
