/*
 * Installs downloaded content packages into the app's external files folder and later loads them
 * back as themes, slides, video shows, fonts or music. checkContent reads a package's
 * mapping.json, checks that each listed file's SHA-1 equals its file name, and copies the files
 * into per-type folders under mStoragePath + "/Content". It then records them in the
 * contentelement and contentbox tables through ContentDB, and DelContent undoes that work. The
 * load methods select contentelement rows by refid and keep only files whose stored modification
 * time still matches the file on disk. From those files they build the returned objects and hand
 * stickers, borders and fonts to managers on the host activity. Every method builds its paths from
 * mStoragePath, which the constructor sets, so check getIsReady first.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.JsonReader;
import android.util.Log;
import android.util.LongSparseArray;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.item.BorderItem;
import com.teltario.microfilm.item.FontItem;
import com.teltario.microfilm.item.StickerItem;
import com.teltario.microfilm.music.Model;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.Slide.Slide;
import com.teltario.microfilm.script.Theme.Theme;
import com.teltario.microfilm.script.video.CdnVideoShow;
import com.teltario.microfilm.script.video.SourceTexture;
import com.teltario.microfilm.util.SHA1;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each database method opens its own ContentDB and closes it on its normal return path, so no
 * connection is held between calls.
 */
public class ContentLoader {

    private final String TAG = "ContentLoader";
    /**
     * Serves as the Context for ContentDB and the item constructors. Through instanceof checks it
     * is also the host whose sticker, border and font managers receive loaded items.
     */
    private Activity mActivity;
    /**
     * Root that every per-type folder path is built from, as mStoragePath + "/Content/<folder>/".
     * It stays null when getStoragepath fails, and string concatenation would then give paths that
     * begin with "null".
     */
    private String mStoragePath;
    /**
     * Becomes true only after getStoragepath has stored a non-null path.
     */
    private boolean mGetStoragePath=false;
    public static final String[] Content_Delete_Font = {
            "75cc55bc1e94f5c050250819103ac455d8c07c48",
            "796d6b26120e8eabe404b6bb16ccf2a95b842eb9",
            "6111628820de83a309cf6b01a407424442e17173",
            "fe2aedc2abf476e82c67f751c2463f32d23b6fe1",
            "6676568ac34cfe9c02161e5f251f35993c9a40e9",
            "180f7d9944b0cbaeef892915654b74a6a392a422",
            "3d8d19649ecac739ad12f0f5c7b740dc380817ca",
            "d733d935019cdaeb36204c35af510bac5070fab4",
            "7bc8feab2757110308839399fd1c121c95140bce",
            "25416bb32046935cbabada866149c8fea80aac3c",
            "e190594da2af273d63787f11b9a6bd23bc5ebcba",
            "d3bf0fa2bf6f7acc6141af11cf080f36883ec4a7",
            "7d22efbad836ff2f2eff3a30087c13e873fc1f16",
            "49555d4e114866347560dd3d42dfd388330399b7",
            "65ae6ad2fca163467efab30e57671aa1120952a1",
            "cb8480ff1139bc69049c15e62e1eb4bb3eb05924"

    };

    /**
     * Resolves the storage root at once, so getIsReady gives a final answer right after
     * construction.
     */
    public ContentLoader(Activity activity) {
        mActivity = activity;
        getStoragepath();
    }

    /**
     * Tries getExternalFilesDir only when the external storage state is MEDIA_MOUNTED. That call
     * can still return null when storage is unavailable, and that case is logged and leaves
     * mGetStoragePath false.
     */
    private void getStoragepath() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            File mFile = mActivity.getExternalFilesDir(null);
            if (mFile != null) {
                mStoragePath = mFile.getPath();
                if (mStoragePath != null){
                    mGetStoragePath=true;
                }
            } else {
                Log.e(TAG, "Can't get ExternalFilesDir");
            }

        } else {
            Log.e(TAG, "Mount failed");
        }
    }
    public boolean getIsReady(){
        return mGetStoragePath;
    }
    /**
     * Holds one MappingItem_ entry from mapping.json, plus fields that checkContent fills in while
     * it copies files and rolls back.
     */
    private class Item {

        /**
         * Stored as the contentelement id. An item whose mReferenceID equals this value marks the
         * package key.
         */
        long mID;
        /**
         * Chooses the destination folder in each type switch, and the load methods use it to
         * decide what the file becomes.
         */
        int mType;
        /**
         * A file name relative to the package folder and to the destination folder. checkContent
         * also requires it to equal the SHA-1 of the file's content.
         */
        String mPath;
        /**
         * Keeps -1 when the entry has no REFERENCE key. This value is stored as refid, and the
         * load methods query by it.
         */
        long mReferenceID = -1;
        boolean mEncrypt = false;
        /**
         * Set to File.lastModified() after the file is copied or found. The load methods compare
         * the stored value with the disk to accept or skip the file.
         */
        long mLastModify;
        /**
         * Keeps -1 when RATIO is absent. For border files it selects which ratio slot of the
         * BorderItem the image fills.
         */
        int mRatio = -1;
        /**
         * The folder that this item was copied into or found in. The rollback in checkContent uses
         * it to delete copies made earlier in the same call.
         */
        String mFolderPath;
        /**
         * True when the destination file existed before this call, so the rollback leaves it
         * alone.
         */
        boolean mIsInStorage = false;
    }

    /**
     * The reader must be positioned at the start of an object. For example
     * {"ID":7,"TYPE":3,"PATH":"x","REFERENCE":7} gives mID 7, mType 3, mPath "x" and mReferenceID
     * 7. Unknown keys are skipped, and absent keys keep the defaults in Item.
     */
    private Item readItem(JsonReader reader) throws IOException {

        String mName;
        reader.beginObject();
        Item mItem = new Item();

        while (reader.hasNext()) {
            mName = reader.nextName();
            if (mName.equals("ID")) {
                mItem.mID = reader.nextLong();
            } else if (mName.equals("TYPE")) {
                mItem.mType = reader.nextInt();
            } else if (mName.equals("PATH")) {
                mItem.mPath = reader.nextString();
            } else if (mName.equals("ENCRYPT")) {
                mItem.mEncrypt = reader.nextBoolean();
            } else if (mName.equals("RATIO")) {
                mItem.mRatio = reader.nextInt();
            } else if (mName.equals("REFERENCE")) {
                mItem.mReferenceID = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return mItem;
    }

    /**
     * Parses a flat JSON object of string keys to string values, such as {"title":"Hello"}, into a
     * map. A value that is not a string makes nextString throw, and the IOException reaches the
     * caller. The file stream is closed in the finally block either way.
     */
    public HashMap<String, String> readMapFile(String path, String filename) throws IOException {

        HashMap<String, String> mMulti = new HashMap<>();

        File mFile = new File(path, filename);
        FileInputStream fis = new FileInputStream(mFile);
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                mMulti.put(reader.nextName(), reader.nextString());
            }
            reader.endObject();
            reader.close();
        } finally {
            fis.close();
        }
        return mMulti;
    }

    /**
     * Returns true only after every byte has been copied and both streams have closed. On an
     * IOException it closes whatever was opened and returns false, and the partial destination
     * file is left for the caller to delete.
     */
    private boolean FileCopy(File mOldFile, File mNewFile) {

        FileInputStream mFis = null;
        FileOutputStream mFos = null;

        try {
            mFis = new FileInputStream(mOldFile);
            mFos = new FileOutputStream(mNewFile);

            // The loop writes only the n bytes of each read, so a final short chunk is not padded
            // with stale buffer bytes.
            byte[] data = new byte[127];
            int n;

            while ((n = mFis.read(data)) != -1) {
                mFos.write(data, 0, n);
            }

            mFis.close();
            mFos.close();

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(mFis);
            closeQuietly(mFos);
        }
        return false;
    }

    /**
     * Accepts null so that error paths can pass streams that were never opened. A failure while
     * closing is only logged.
     */
    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates each destination folder before any copy, because FileOutputStream does not create
     * missing parent folders, and mkdirs also creates the Content folder on first use. These
     * folders must match the type switches in checkContent, DelContent and the load methods, so a
     * new type needs a folder here and a case in each switch.
     */
    private void CheckDir(String mContentPath) {
        File mTheme = new File(mStoragePath + "/Content/a797e30923ac1be590300ce6b08e63b4e6dc6688");
        if (!mTheme.exists()) {
            mTheme.mkdirs();
        }
        File mSticker = new File(mStoragePath + "/Content/2e9d0e77aac97284a0e5554199497e43f93426b7");
        if (!mSticker.exists()) {
            mSticker.mkdirs();
        }
        File mBorder = new File(mStoragePath + "/Content/5d10d3f42121c3aa0d7923d1f05cccf56ef176e5");
        if (!mBorder.exists()) {
            mBorder.mkdirs();
        }
        File mMusic = new File(mStoragePath + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9");
        if (!mMusic.exists()) {
            mMusic.mkdirs();
        }
        File mMusicPattern = new File(mStoragePath + "/Content/72ce8812c15c7131a4c12d76e2e8931a5ac0b8cc");
        if (!mMusicPattern.exists()) {
            mMusicPattern.mkdirs();
        }
        File mFonts = new File(mStoragePath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5");
        if (!mFonts.exists()) {
            mFonts.mkdirs();
        }
        File mThumbNail = new File(mStoragePath + "/Content/070155a2fd405231d1faeaa4afb906e882792d98");
        if (!mThumbNail.exists()) {
            mThumbNail.mkdirs();
        }
        File mMultiLanguage = new File(mStoragePath + "/Content/01ea98a62f2de21f5b3db72ab7ef97798ad63161");
        if (!mMultiLanguage.exists()) {
            mMultiLanguage.mkdirs();
        }
        File mBlendMode = new File(mStoragePath + "/Content/be98294b2a60b08b42042843e21c8a1d1b685b62");
        if (!mBlendMode.exists()) {
            mBlendMode.mkdirs();
        }
        File mInformation = new File(mStoragePath + "/Content/0eb5ed506e4923c28d7f4a8aa69efe99b3ad75d1");
        if (!mInformation.exists()) {
            mInformation.mkdirs();
        }

        File mSlideShow = new File(mStoragePath + "/Content/76bd5c92727c584ad99c75747f6136d34ad3d1e0");
        if (!mSlideShow.exists()) {
            mSlideShow.mkdirs();
        }

        File mVideoShow = new File(mStoragePath + "/Content/BC8A860C2B24DB63431BD0C4544420C1D6659219");
        if (!mVideoShow.exists()) {
            mVideoShow.mkdirs();
        }
        File mVideoShowSrc = new File(mStoragePath + "/Content/04674693F03C819607836A2938A296364E3A65A5");
        if (!mVideoShowSrc.exists()) {
            mVideoShowSrc.mkdirs();
        }
    }

    /**
     * Installs the package in mContentPath as one contentbox row of type mType, with mContentId
     * and mVersion stored for later deletion and display. It returns true only when element rows
     * and the box row were inserted. It returns false for a missing mapping, a checksum mismatch,
     * no key item, an already installed box, a copy failure, nothing to insert, or any exception.
     */
    public boolean checkContent(String mContentId, String mContentPath, int mType, int mVersion) {

        FileInputStream mFis = null;
        ArrayList<Item> mItem;
        JsonReader reader;
        boolean mIsCorrect;
        // Stays 0 unless some item references itself. An item whose own ID is 0 is therefore
        // treated the same as no key.
        long mKeyID = 0;
        ContentDB contentDB = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Becomes true once any item has been copied or found on disk. It gates both the rollback
        // and the final inserts.
        boolean mNeedInsert = false;
        String mPath;

        Log.e(TAG, "mContentPath:" + mContentPath);
        // The package must contain mapping.json at its top level. Without it nothing is created,
        // not even folders.
        File mMapFile = new File(mContentPath, "mapping.json");

        if (!mMapFile.exists()) {
            Log.e(TAG, "MapFile does not exist");
            return false;
        }
        CheckDir(mContentPath);
        try {
            mFis = new FileInputStream(mMapFile);
            mItem = new ArrayList<>();
            reader = new JsonReader(new InputStreamReader(mFis, "UTF-8"));

            String mName;
            reader.beginObject();

            //Read file
            while (reader.hasNext()) {

                mName = reader.nextName();
                // Only keys containing "MappingItem_", such as "MappingItem_3", are read as items.
                // Any other top-level value is skipped whole, whatever its shape.
                if (mName.contains("MappingItem_")) {
                    mItem.add(readItem(reader));
                } else {
                    reader.skipValue();
                }

            }

            reader.endObject();
            reader.close();

            //Check checkSum value
            mIsCorrect = true;
            // Every listed file must hash, through SHA1.CheckSum, to exactly its own name, and the
            // first mismatch stops the loop. Among files that pass, an item whose REFERENCE equals
            // its own ID supplies mKeyID. If several do, the last one wins.
            for (int i = 0; i < mItem.size(); i++) {
                Log.e(TAG, "A:" + SHA1.CheckSum(new File(mContentPath, mItem.get(i).mPath)) + ", B:" + mItem.get(i).mPath);
                if (!SHA1.CheckSum(new File(mContentPath, mItem.get(i).mPath)).equals(mItem.get(i).mPath)) {
                    mIsCorrect = false;
                    break;
                } else if (mItem.get(i).mReferenceID == mItem.get(i).mID) {
                    mKeyID = mItem.get(i).mID;
                }
            }

            // Nothing has been copied before this point, so a checksum failure leaves storage and
            // the database untouched.
            if (mIsCorrect) {
                //checkSum is correct
                //Check the content is already in sqlite
                contentDB = new ContentDB(mActivity);
                db = contentDB.getWritableDatabase();

                if (mKeyID == 0) {
                    Log.e(TAG, "Can't get correct ID");
                    db.close();
                    contentDB.close();
                    return false;
                }

                // A box with the same key ID and type counts as already installed, so the call
                // returns before copying anything.
                cursor = db.rawQuery("SELECT * FROM contentbox WHERE id = '" + mKeyID + "' AND " + "type" + " = " + mType, null);

                if (cursor.getCount() > 0) {
                    //Already have this content
                    Log.e(TAG, "Already have this content");
                    cursor.close();
                    db.close();
                    contentDB.close();
                    return false;
                } else {
                    cursor.close();
                }

                //Check file is copied
                for (int i = 0; i < mItem.size(); i++) {
                    // An element already recorded with this id and refid is not copied again. If
                    // any other item needs work, the insert loop below still adds a row for every
                    // item.
                    cursor = db.rawQuery("SELECT * FROM contentelement WHERE id = '" + mItem.get(i).mID + "' and " + "refid" + " = '" + mItem.get(i).mReferenceID + "'", null);

                    if (!cursor.moveToFirst()) {

                        //Can't find the same id in SQL
                        switch (mItem.get(i).mType) {
                            case 1:
                                mPath = mStoragePath + "/Content/a797e30923ac1be590300ce6b08e63b4e6dc6688/";
                                break;
                            case 2:
                                mPath = mStoragePath + "/Content/070155a2fd405231d1faeaa4afb906e882792d98/";
                                break;
                            case 3:
                                mPath = mStoragePath + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9/";
                                break;
                            case 4:
                                mPath = mStoragePath + "/Content/72ce8812c15c7131a4c12d76e2e8931a5ac0b8cc/";
                                break;
                            case 5:
                            case 6:
                                mPath = mStoragePath + "/Content/2e9d0e77aac97284a0e5554199497e43f93426b7/";
                                break;
                            case 8:
                                mPath = mStoragePath + "/Content/5d10d3f42121c3aa0d7923d1f05cccf56ef176e5/";
                                break;
                            case 9:
                                mPath = mStoragePath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
                                break;
                            case 10:
                                mPath = mStoragePath + "/Content/01ea98a62f2de21f5b3db72ab7ef97798ad63161/";
                                break;
                            case 11:
                                mPath = mStoragePath + "/Content/be98294b2a60b08b42042843e21c8a1d1b685b62/";
                                break;
                            case 12:
                                mPath = mStoragePath + "/Content/0eb5ed506e4923c28d7f4a8aa69efe99b3ad75d1/";
                                break;
                            case 13:
                                mPath = mStoragePath + "/Content/76bd5c92727c584ad99c75747f6136d34ad3d1e0/";
                                break;
                            case 14:
                                mPath = mStoragePath + "/Content/BC8A860C2B24DB63431BD0C4544420C1D6659219/";
                                break;
                            case 15:
                                mPath = mStoragePath + "/Content/04674693F03C819607836A2938A296364E3A65A5/";
                                break;
                            default:
                                mPath = null;
                                break;
                        }

                        if (mPath != null) {
                            File mOldFile = new File(mContentPath, mItem.get(i).mPath);
                            File mNewFile = new File(mPath, mItem.get(i).mPath);
                            mItem.get(i).mFolderPath = mPath;
                            // Because names are content hashes, a file with the same name should
                            // already hold the same content. It is reused without copying or
                            // hashing it again, and only its modification time is recorded.
                            if (mNewFile.exists()) {
                                //Can't find the same id in SQL, but have the same file name in storage
                                mItem.get(i).mLastModify = new File(mPath, mItem.get(i).mPath).lastModified();
                                mItem.get(i).mIsInStorage = true;

                                mNeedInsert = true;
                            } else {
                                // The copy is hashed again after writing, so a short or corrupted
                                // write counts as a failure just like an IOException does.
                                if (!FileCopy(mOldFile, mNewFile) || !SHA1.CheckSum(new File(mPath, mItem.get(i).mPath)).equals(mItem.get(i).mPath)) {
                                    //File copy or checksum error
                                    cursor.close();
                                    db.close();
                                    contentDB.close();
                                    // The failed copy is deleted first. Then, if earlier items
                                    // were handled, files this call copied are removed, while
                                    // files marked mIsInStorage stay.
                                    mNewFile.delete();

                                    if (mNeedInsert) {
                                        for (int j = 0; j < mItem.size(); j++) {
                                            if (mItem.get(j).mIsInStorage == false) {
                                                new File(mItem.get(j).mFolderPath, mItem.get(j).mPath).delete();
                                            }
                                        }
                                    }
                                    Log.e(TAG, "File copy error, File:" + mOldFile.getName());
                                    return false;
                                }
                                // The load methods later require the file on disk to keep exactly
                                // this timestamp, so touching or replacing it makes the file be
                                // skipped.
                                mItem.get(i).mLastModify = new File(mPath, mItem.get(i).mPath).lastModified();
                                mNeedInsert = true;
                            }
                        }
                    }
                    cursor.close();
                }
                // Each item gets one contentelement row, and then one contentbox row is added.
                // That box row has id mKeyID, showindex -1, newicon true, ispreload false and
                // adddate set to the current epoch milliseconds.
                if (mNeedInsert) {
                    for (int i = 0; i < mItem.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put("id", mItem.get(i).mID);
                        values.put("refid", mItem.get(i).mReferenceID);
                        values.put("type", mItem.get(i).mType);
                        values.put("path", mItem.get(i).mPath);
                        values.put("lmdfytime", mItem.get(i).mLastModify);
                        values.put("isencrypt", mItem.get(i).mEncrypt);
                        values.put("ratio", mItem.get(i).mRatio);

                        db.insert("contentelement", null, values);
                    }
                    cursor.close();
                    ContentValues values = new ContentValues();

                    values.put("id", mKeyID);
                    values.put("type", mType);
                    values.put("version", mVersion);
                    values.put("showindex", -1);
                    values.put("newicon", true);
                    values.put("contentid", mContentId);
                    values.put("adddate", System.currentTimeMillis());
                    values.put("ispreload", false);

                    db.insert("contentbox", null, values);

                    db.close();
                    contentDB.close();

                    // Deleting mapping.json makes a repeat call on the same package folder return
                    // false at the first check.
                    mMapFile.delete();

                    return true;
                } else {
                    cursor.close();
                    db.close();
                    contentDB.close();
                    Log.e(TAG, "No content values need add");
                    return false;
                }

            } else {
                //checksum is not correct
                Log.e(TAG, "CheckSum is not correct");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(mFis);

            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (contentDB != null) {
                contentDB.close();
            }
        }

        return false;
    }

    /**
     * Removes every contentbox row with this contentid, together with its contentelement rows. A
     * file is deleted only when its path appears in exactly one contentelement row. For example,
     * if two packages list the same file, the count is 2 and the file stays. After one package is
     * deleted, the count is 1 and deleting the other package removes the file.
     */
    public void DelContent(String mContentId) {

        ContentDB mContentDB = new ContentDB(mActivity);
        SQLiteDatabase db = mContentDB.getWritableDatabase();
        long mBoxID;
        String mFileName;
        String mPath;
        int mType;

        String sql = "SELECT * FROM contentbox WHERE contentid = ?";
        Cursor mCursor = db.rawQuery(sql, new String[]{String.valueOf(mContentId)});

        // A contentid can match several box rows, and each box's elements are found through refid
        // equal to the box id.
        while (mCursor.moveToNext()) {

            mBoxID = mCursor.getLong(mCursor.getColumnIndex("id"));
            sql = "SELECT * FROM contentelement WHERE refid = '" + mBoxID + "'";
            Cursor mCursorElement = db.rawQuery(sql, null);
            while (mCursorElement.moveToNext()) {

                mFileName = mCursorElement.getString(mCursorElement.getColumnIndex("path"));

                String mFileCheckSql = "Select * From contentelement WHERE path = ?";
                Cursor cursor = db.rawQuery(mFileCheckSql, new String[]{String.valueOf(mFileName)});
                // A count above 1 means another row, possibly from another package, still points
                // at this file name, so the file is kept. The row itself is still removed after
                // the inner loop.
                if (cursor.getCount() > 1) {
                    //Already has a same file name item in SQL
                    cursor.close();
                    continue;
                } else {
                    cursor.close();
                }

                mType = mCursorElement.getInt(mCursorElement.getColumnIndex("type"));
                mCursorElement.getLong(mCursorElement.getColumnIndex("id"));

                // This switch must stay in step with the one in checkContent, or a file would be
                // looked for in the wrong folder.
                switch (mType) {
                    case 1:
                        mPath = mStoragePath + "/Content/a797e30923ac1be590300ce6b08e63b4e6dc6688/";
                        break;
                    case 2:
                        mPath = mStoragePath + "/Content/070155a2fd405231d1faeaa4afb906e882792d98/";
                        break;
                    case 3:
                        mPath = mStoragePath + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9/";
                        break;
                    case 4:
                        mPath = mStoragePath + "/Content/72ce8812c15c7131a4c12d76e2e8931a5ac0b8cc/";
                        break;
                    case 6:
                    case 5:
                        mPath = mStoragePath + "/Content/2e9d0e77aac97284a0e5554199497e43f93426b7/";
                        break;
                    case 8:
                        mPath = mStoragePath + "/Content/5d10d3f42121c3aa0d7923d1f05cccf56ef176e5/";
                        break;
                    case 9:
                        mPath = mStoragePath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
                        break;
                    case 10:
                        mPath = mStoragePath + "/Content/01ea98a62f2de21f5b3db72ab7ef97798ad63161/";
                        break;
                    case 11:
                        mPath = mStoragePath + "/Content/be98294b2a60b08b42042843e21c8a1d1b685b62/";
                        break;
                    case 12:
                        mPath = mStoragePath + "/Content/0eb5ed506e4923c28d7f4a8aa69efe99b3ad75d1/";
                        break;
                    case 13:
                        mPath = mStoragePath + "/Content/76bd5c92727c584ad99c75747f6136d34ad3d1e0/";
                        break;
                    case 14:
                        mPath = mStoragePath + "/Content/BC8A860C2B24DB63431BD0C4544420C1D6659219/";
                        break;
                    case 15:
                        mPath = mStoragePath + "/Content/04674693F03C819607836A2938A296364E3A65A5/";
                        break;
                    default:
                        mPath = null;
                        break;
                }
                new File(mPath, mFileName).delete();
            }
            // Element rows are deleted only after the inner cursor has been read to the end, so
            // the shared-file count above still sees them.
            db.execSQL("DELETE From contentelement WHERE refid = '" + mBoxID + "'");
            mCursorElement.close();
        }

        // Box rows go last, after all of their elements and files have been handled.
        sql = "DELETE FROM contentbox WHERE contentid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(mContentId)});
        mCursor.close();
        db.close();
        mContentDB.close();
    }

    /**
     * Builds one Theme for each type-1 element under mThemeId and fills each with shared settings
     * from the other rows. Stickers, fonts and borders are handed to MicroMovieActivity managers
     * instead of being returned. The list is empty when no valid type-1 file exists.
     */
    public ArrayList<Theme> loadTheme(long mThemeId) {

        ThemeConfig mTheme = new ThemeConfig(mActivity);
        ContentDB mContentDB = new ContentDB(mActivity);
        SQLiteDatabase db = mContentDB.getWritableDatabase();
        int mType;
        long mID;
        int mRatio;
        String mPath = null;
        String mFileName;

        String sql = "SELECT * FROM contentelement WHERE refid = '" + mThemeId + "'";
        Cursor mCursor = db.rawQuery(sql, null);

        ArrayList<Theme> mScript = new ArrayList<>();
        // Keyed by element id, so rows that share an id but differ in RATIO merge into one
        // BorderItem with one image per ratio.
        LongSparseArray<BorderItem> mBorder = new LongSparseArray<>();
        String mThemeImagePath = null;
        String mMusicPath = null;
        String mMusicPatternPath = null;
        String mBlendMode = null;
        // Starts as an empty map, so setMulti never receives null, even with no type-10 row or a
        // failed parse.
        HashMap<String, String> mMulti = new HashMap<>();

        while (mCursor.moveToNext()) {
            mType = mCursor.getInt(mCursor.getColumnIndex("type"));

            // This folder switch stops at type 12, so rows of types 13 to 15 get a null folder in
            // this method.
            switch (mType) {
                case 1:
                    mPath = mStoragePath + "/Content/a797e30923ac1be590300ce6b08e63b4e6dc6688/";
                    break;
                case 2:
                    mPath = mStoragePath + "/Content/070155a2fd405231d1faeaa4afb906e882792d98/";
                    break;
                case 3:
                    mPath = mStoragePath + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9/";
                    break;
                case 4:
                    mPath = mStoragePath + "/Content/72ce8812c15c7131a4c12d76e2e8931a5ac0b8cc/";
                    break;
                case 5:
                case 6:
                    mPath = mStoragePath + "/Content/2e9d0e77aac97284a0e5554199497e43f93426b7/";
                    break;
                case 8:
                    mPath = mStoragePath + "/Content/5d10d3f42121c3aa0d7923d1f05cccf56ef176e5/";
                    break;
                case 9:
                    mPath = mStoragePath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
                    break;
                case 10:
                    mPath = mStoragePath + "/Content/01ea98a62f2de21f5b3db72ab7ef97798ad63161/";
                    break;
                case 11:
                    mPath = mStoragePath + "/Content/be98294b2a60b08b42042843e21c8a1d1b685b62/";
                    break;
                case 12:
                    mPath = mStoragePath + "/Content/0eb5ed506e4923c28d7f4a8aa69efe99b3ad75d1/";
                    break;
                default:
                    mPath = null;
                    break;
            }

            mFileName = mCursor.getString(mCursor.getColumnIndex("path"));
            mID = mCursor.getLong(mCursor.getColumnIndex("id"));
            mRatio = mCursor.getInt(mCursor.getColumnIndex("ratio"));

            // A row is used only if the stored timestamp equals the file's current lastModified().
            // A missing file reports 0, which would match only a stored 0.
            if (mCursor.getLong(mCursor.getColumnIndex("lmdfytime")) == new File(mPath, mFileName).lastModified()) {

                switch (mType) {
                    case 1:
                        mScript.add(mTheme.ReadTheme(mPath, mFileName));
                        break;
                    case 2:
                        // For single-valued types such as thumbnail, music, pattern and blend, the
                        // last accepted row wins.
                        mThemeImagePath = mPath + mFileName;
                        break;
                    case 3:
                        mMusicPath = mPath + mFileName;
                        break;
                    case 4:
                        mMusicPatternPath = mPath + mFileName;
                        break;
                    case 8:
                        if (mBorder.get(mID) != null) {
                            mBorder.get(mID).addItem(mRatio, mPath + mFileName);
                        } else {
                            BorderItem mItem = new BorderItem(mActivity, mID);
                            mItem.addItem(mRatio, mPath + mFileName);
                            mBorder.put(mID, mItem);
                        }
                        break;
                    case 10:
                        try {
                            mMulti = readMapFile(mPath, mFileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Types 6 and 5 both become StickerItems and differ only in the boolean
                    // passed, true for 6. The instanceof check keeps non-MicroMovieActivity hosts
                    // from being cast.
                    case 6:
                        if (mActivity instanceof MicroMovieActivity)
                            ((MicroMovieActivity) mActivity).mStickerManager.addSticker(mID, new StickerItem(mActivity, mID, mPath + mFileName, true));
                        break;
                    case 5:
                        if (mActivity instanceof MicroMovieActivity)
                            ((MicroMovieActivity) mActivity).mStickerManager.addSticker(mID, new StickerItem(mActivity, mID, mPath + mFileName, false));
                        break;
                    case 9:
                        if(mActivity instanceof MicroMovieActivity)
                            addFont(1001, mID, new FontItem(mActivity, mID, mPath + mFileName, false, true));
                        break;
                    case 11:
                        mBlendMode = mPath + mFileName;
                        break;
                    default:
                        break;
                }
            } //Can't find this file or file is not correct

        }

        // Shared settings are applied after the loop because element rows can arrive in any order
        // relative to the type-1 rows. A theme that is not yet initialised is initialised first.
        for (int i = 0; i < mScript.size(); i++) {
            if (!mScript.get(i).IsInitial()) {
                mScript.get(i).InitialTheme();
            }
            mScript.get(i).setThemeImage(mThemeImagePath);
            mScript.get(i).setMulti(mMulti);
            mScript.get(i).setMusicPath(mMusicPath);
            mScript.get(i).setMusicPatternPath(mMusicPatternPath);

            // Unlike the other setters, the blend path is set only when a type-11 row was
            // accepted, so otherwise the theme keeps its own value.
            if (mBlendMode != null) {
                mScript.get(i).setBlendPath(mBlendMode);
            }
        }

        // Borders are registered only after all rows are read, so each BorderItem already holds
        // every ratio.
        for (int i = 0; i < mBorder.size(); i++) {
            if (mActivity instanceof MicroMovieActivity)
                ((MicroMovieActivity) mActivity).mBorderManager.addBorder(mBorder.keyAt(i), mBorder.valueAt(i));
        }


        mCursor.close();
        db.close();
        mContentDB.close();

        return mScript;
    }
    /**
     * Works like loadTheme but builds a single Slide from a type-13 element. When several type-13
     * rows are valid the last one wins, and null is returned when none is valid, so callers must
     * check for null. Type 1 has no folder here.
     */
    public Slide loadSlide(long mSlideId){
        SlideConfig mConfig = new SlideConfig(mActivity);
        ContentDB mContentDB = new ContentDB(mActivity);
        SQLiteDatabase db = mContentDB.getWritableDatabase();
        int mType;
        long mID;
        int mRatio;
        String mPath = null;
        String mFileName;

        String sql = "SELECT * FROM contentelement WHERE refid = '" + mSlideId + "'";
        Cursor mCursor = db.rawQuery(sql, null);

        Slide mSlide = null;
        LongSparseArray<BorderItem> mBorder = new LongSparseArray<>();
        String mThemeImagePath = null;
        String mMusicPath = null;
        String mMusicPatternPath = null;
        String mBlendMode = null;
        HashMap<String, String> mMulti = new HashMap<>();

        while (mCursor.moveToNext()) {
            mType = mCursor.getInt(mCursor.getColumnIndex("type"));

            switch (mType) {
                case 2:
                    mPath = mStoragePath + "/Content/070155a2fd405231d1faeaa4afb906e882792d98/";
                    break;
                case 3:
                    mPath = mStoragePath + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9/";
                    break;
                case 4:
                    mPath = mStoragePath + "/Content/72ce8812c15c7131a4c12d76e2e8931a5ac0b8cc/";
                    break;
                case 5:
                case 6:
                    mPath = mStoragePath + "/Content/2e9d0e77aac97284a0e5554199497e43f93426b7/";
                    break;
                case 8:
                    mPath = mStoragePath + "/Content/5d10d3f42121c3aa0d7923d1f05cccf56ef176e5/";
                    break;
                case 9:
                    mPath = mStoragePath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
                    break;
                case 10:
                    mPath = mStoragePath + "/Content/01ea98a62f2de21f5b3db72ab7ef97798ad63161/";
                    break;
                case 11:
                    mPath = mStoragePath + "/Content/be98294b2a60b08b42042843e21c8a1d1b685b62/";
                    break;
                case 12:
                    mPath = mStoragePath + "/Content/0eb5ed506e4923c28d7f4a8aa69efe99b3ad75d1/";
                    break;
                case 13:
                    mPath = mStoragePath + "/Content/76bd5c92727c584ad99c75747f6136d34ad3d1e0/";
                    break;
                default:
                    mPath = null;
                    break;
            }

            mFileName = mCursor.getString(mCursor.getColumnIndex("path"));
            mID = mCursor.getLong(mCursor.getColumnIndex("id"));
            mRatio = mCursor.getInt(mCursor.getColumnIndex("ratio"));

            if (mCursor.getLong(mCursor.getColumnIndex("lmdfytime")) == new File(mPath, mFileName).lastModified()) {

                switch (mType) {
                    case 13:
                        // Rows read before this one still apply, because settings are kept in
                        // locals and set only after the loop.
                        mSlide = mConfig.ReadSlide(mPath,mFileName);
                        break;
                    case 2:
                        mThemeImagePath = mPath + mFileName;
                        break;
                    case 3:
                        mMusicPath = mPath + mFileName;
                        break;
                    case 4:
                        mMusicPatternPath = mPath + mFileName;
                        break;
                    case 8:
                        if (mBorder.get(mID) != null) {
                            mBorder.get(mID).addItem(mRatio, mPath + mFileName);
                        } else {
                            BorderItem mItem = new BorderItem(mActivity, mID);
                            mItem.addItem(mRatio, mPath + mFileName);
                            mBorder.put(mID, mItem);
                        }
                        break;
                    case 10:
                        try {
                            mMulti = readMapFile(mPath, mFileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        if (mActivity instanceof MicroMovieActivity)
                            ((MicroMovieActivity) mActivity).mStickerManager.addSticker(mID, new StickerItem(mActivity, mID, mPath + mFileName, true));
                        break;
                    case 5:
                        if (mActivity instanceof MicroMovieActivity)
                            ((MicroMovieActivity) mActivity).mStickerManager.addSticker(mID, new StickerItem(mActivity, mID, mPath + mFileName, false));
                        break;
                    case 9:
                        if(mActivity instanceof MicroMovieActivity)
                            addFont(1002, mID, new FontItem(mActivity, mID, mPath + mFileName, false, true));
                        break;
                    case 11:
                        mBlendMode = mPath + mFileName;
                        break;
                    default:
                        break;
                }
            }

        }

        // Without a Slide, the collected settings are dropped. Stickers, fonts and borders are
        // still registered with the host, in the border loop below.
        if(mSlide!=null){
            mSlide.setSlideImage(mThemeImagePath);
            mSlide.setMulti(mMulti);
            mSlide.setMusicPath(mMusicPath);
            mSlide.setMusicPatternPath(mMusicPatternPath);

            if (mBlendMode != null) {
                mSlide.setBlendPath(mBlendMode);
            }
        }

        for (int i = 0; i < mBorder.size(); i++) {
            if (mActivity instanceof MicroMovieActivity)
                ((MicroMovieActivity) mActivity).mBorderManager.addBorder(mBorder.keyAt(i), mBorder.valueAt(i));
        }


        mCursor.close();
        db.close();
        mContentDB.close();

        return mSlide;
    }

    /**
     * Builds a CdnVideoShow from a type-14 element under themeId and attaches its thumbnail,
     * music, pattern, language map and source texture files. Fonts go to a PreviewContext host.
     * Stickers, borders and blend files are not handled here, and null is returned when no valid
     * type-14 file exists.
     */
    public CdnVideoShow loadVideoShow(long themeId) {
        VideoConfig config = new VideoConfig(mActivity);
        ContentDB contentDB = new ContentDB(mActivity);
        SQLiteDatabase db = contentDB.getWritableDatabase();
        CdnVideoShow cdnVideoShow = null;

        int type;
        long id;
        String path = null;
        String fileName;

        String themeImagePath = null;
        String musicPath = null;
        String musicPatternPath = null;
        HashMap<String, String> multiLanguage = new HashMap<>();

        String sql = "SELECT * FROM contentelement WHERE refid = '" + themeId + "'";
        Cursor cursor = db.rawQuery(sql, null);

        // Type-15 source files are keyed by element id, so SourceTexture entries can be matched to
        // them after the loop.
        LongSparseArray<String> srcFilePathList = new LongSparseArray<>();

        while (cursor.moveToNext()) {
            type = cursor.getInt(cursor.getColumnIndex("type"));

            switch (type) {
                case 2:
                    path = mStoragePath + "/Content/070155a2fd405231d1faeaa4afb906e882792d98/";
                    break;
                case 3:
                    path = mStoragePath + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9/";
                    break;
                case 4:
                    path = mStoragePath + "/Content/72ce8812c15c7131a4c12d76e2e8931a5ac0b8cc/";
                    break;
                case 9:
                    path = mStoragePath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
                    break;
                case 10:
                    path = mStoragePath + "/Content/01ea98a62f2de21f5b3db72ab7ef97798ad63161/";
                    break;
                case 12:
                    path = mStoragePath + "/Content/0eb5ed506e4923c28d7f4a8aa69efe99b3ad75d1/";
                    break;
                case 14:
                    path = mStoragePath + "/Content/BC8A860C2B24DB63431BD0C4544420C1D6659219/";
                    break;
                case 15:
                    path = mStoragePath + "/Content/04674693F03C819607836A2938A296364E3A65A5/";
                    break;
                default:
                    path = null;
                    break;
            }

            fileName = cursor.getString(cursor.getColumnIndex("path"));
            id = cursor.getLong(cursor.getColumnIndex("id"));

            if (cursor.getLong(cursor.getColumnIndex("lmdfytime")) == new File(path, fileName).lastModified()) {

                switch (type) {
                    case 14:
                        cdnVideoShow = config.readVideoShow(path, fileName);
                        break;
                    case 2:
                        themeImagePath = path + fileName;
                        break;
                    case 3:
                        musicPath = path + fileName;
                        break;
                    case 10:
                        try {
                            multiLanguage = readMapFile(path, fileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 9:
                        if(mActivity instanceof PreviewContext) {
                            // Mode 1003 casts mActivity to PreviewContext, which is why this path
                            // checks for PreviewContext rather than MicroMovieActivity.
                            addFont(1003, id, new FontItem(mActivity, id, path + fileName, false, true));
                        }
                        break;
                    case 4:
                        musicPatternPath = path + fileName;
                        break;
                    case 15:
                        srcFilePathList.put(id, path + fileName);
                        break;
                    default:
                        break;
                }
            }
        }
        if (cdnVideoShow != null) {
            cdnVideoShow.setThumbNail(themeImagePath);
            cdnVideoShow.setMultiLanguage(multiLanguage);
            cdnVideoShow.setMusicPath(musicPath);
            cdnVideoShow.setMusicPatternPath(musicPatternPath);

            // we add source texture file path here ...
            ArrayList<SourceTexture> srcTextureList = cdnVideoShow.getSrcTextureList();
            // A texture id of -1 means the texture is not a packaged file. For type 2 it gets the
            // literal path "user video path", and any other type is left as it is.
            for (SourceTexture s : srcTextureList) {
                long fileId = s.id;
                if (fileId == -1) {
                    if (s.type == 2) {
                        s.sourcePath = "user video path";
                    }
                    continue;
                }

                // A match is removed after it is used, so each source file goes to at most one
                // texture. For example, with textures of ids 5 and 5 and one file with id 5, only
                // the first texture gets that path.
                for (int i = 0; i < srcFilePathList.size(); ++i) {
                    long k = srcFilePathList.keyAt(i);
                    if (k == fileId) {
                        s.sourcePath = srcFilePathList.get(fileId);
                        srcFilePathList.remove(fileId);
                        break;
                    }
                }
            }
            MicroFilmImpl.debugLog('i', TAG, "(debugCdn) ", "loadVideoShow (L:993): srcTextureList size = " + srcTextureList.size(), null);
        }
        cursor.close();
        db.close();
        contentDB.close();

        return cdnVideoShow;
    }

    /**
     * Mode chooses which host type to cast to: 1001 and 1002 go to MicroMovieActivity and 1003 to
     * PreviewContext. Callers check the type first, because a wrong host would throw
     * ClassCastException. Any other mode does nothing.
     */
    private void addFont(int mode, long id, FontItem font){
        switch(mode){
            case 1001:
            case 1002:
                ((MicroMovieActivity) mActivity).mFontManager.addFont(id, font);
                break;

            case 1003:
                ((PreviewContext) mActivity).mFontManager.addFont(id, font);
                break;
        }
    }

    /**
     * Returns a FontItem for every valid type-9 element under mThemeId without registering any of
     * them. Other types get no folder and add nothing, and an empty list means no valid font.
     */
    public ArrayList<FontItem> loadFont(long mThemeId) {

        ContentDB mContentDB = new ContentDB(mActivity);
        SQLiteDatabase db = mContentDB.getWritableDatabase();
        String mPath = null;
        int mType;
        long mID;
        String mFileName;

        String sql = "SELECT * FROM contentelement WHERE refid = '" + mThemeId + "'";
        Cursor mCursor = db.rawQuery(sql, null);

        ArrayList<FontItem> mFont = new ArrayList<>();

        while (mCursor.moveToNext()) {
            mType = mCursor.getInt(mCursor.getColumnIndex("type"));

            switch (mType) {
                case 9:
                    mPath = mStoragePath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
                    break;
                default:
                    mPath = null;
                    break;
            }

            mFileName = mCursor.getString(mCursor.getColumnIndex("path"));
            mID = mCursor.getLong(mCursor.getColumnIndex("id"));

            if (mCursor.getLong(mCursor.getColumnIndex("lmdfytime")) == new File(mPath, mFileName).lastModified()) {
                switch (mType) {
                    case 9:
                        mFont.add(new FontItem(mActivity, mID, mPath + mFileName, false, false));
                        break;
                }
            }
        }

        mCursor.close();
        db.close();
        mContentDB.close();

        return mFont;

    }

    /**
     * Builds a music Model from a type-3 audio file and a type-12 JSON file with TITLE and
     * DURATION, such as {"TITLE":"Song","DURATION":30}. A Model is returned even when nothing
     * valid is found, with a null title or path and duration 0.
     */
    public Model LoadMusic(long mMusicId) {

        ContentDB mContentDB = new ContentDB(mActivity);
        SQLiteDatabase db = mContentDB.getWritableDatabase();
        int mType;
        String mPath = null;
        String mMusicPath = null;
        String mMusicTitle = null;
        int mMusicDuration = 0;
        String mFileName;

        String sql = "SELECT * FROM contentelement WHERE refid = '" + mMusicId + "'";
        Cursor mCursor = db.rawQuery(sql, null);

        while (mCursor.moveToNext()) {
            mType = mCursor.getInt(mCursor.getColumnIndex("type"));

            switch (mType) {
                case 3:
                    mPath = mStoragePath + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9/";
                    break;
                case 12:
                    mPath = mStoragePath + "/Content/0eb5ed506e4923c28d7f4a8aa69efe99b3ad75d1/";
                    break;
                default:
                    mPath = null;
                    break;
            }
            mFileName = mCursor.getString(mCursor.getColumnIndex("path"));

            if (mCursor.getLong(mCursor.getColumnIndex("lmdfytime")) == new File(mPath, mFileName).lastModified()) {
                switch (mType) {
                    case 3:
                        mMusicPath = mPath + mFileName;
                        break;
                    case 12:
                        FileInputStream fis = null;
                        try {
                            File mFile = new File(mPath, mFileName);
                            fis = new FileInputStream(mFile);
                            JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
                            reader.beginObject();
                            String mName;

                            // Keys other than TITLE and DURATION are skipped. A parse error keeps
                            // the values read before it and is only logged, after the stream is
                            // closed quietly.
                            while (reader.hasNext()) {
                                mName = reader.nextName();
                                if (mName.equals("TITLE")) {
                                    mMusicTitle = reader.nextString();
                                } else if (mName.equals("DURATION")) {
                                    mMusicDuration = reader.nextInt();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            reader.close();
                            fis.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                            closeQuietly(fis);
                        }
                        break;
                }


            }

        }

        mCursor.close();
        db.close();
        mContentDB.close();

        // The last argument is always true for music loaded from installed content.
        return new Model(mMusicTitle, mMusicPath, mMusicDuration, true);
    }

}
