/*
 * Keeps a LongSparseArray of FontItems keyed by font ID. The entries are bundled asset fonts plus
 * downloaded fonts listed in the content database. PrepareFonts fills the map and must run before
 * lookups can find anything but the fallback. getFont falls back to the regular font created in
 * the constructor. getFontsIdList returns IDs with duplicate font files removed, sync drops
 * downloaded fonts whose file has disappeared, and removeFont never drops asset fonts.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.item.FontItem;

import java.io.File;
import java.util.ArrayList;

public class FontManager {
    private final String TAG = "FontManager";
    private Activity mActivity;
    private LongSparseArray<FontItem> mFontList = new LongSparseArray<FontItem>();
    private boolean mIsPrepared = false;
    private FontItem mRegularFont;

    public FontManager(Activity activity) {
        mActivity = activity;
        // Created in the constructor so that getFont has a fallback even before PrepareFonts or
        // after destroy.
        mRegularFont = new FontItem(mActivity,
                5114090135389L,
                "fonts/Roboto-Regular.ttf",
                true, false);
    }

    public void PrepareFonts(){

        FontItem mFont = new FontItem(mActivity,
                5114090108532L,
                "fonts/RobotoCondensed-Regular.ttf",
                true, false);
        addFont(mFont.getFontID(), mFont);

        // The fallback font is also registered under its own ID, so it can be looked up and listed
        // like the others.
        addFont(mRegularFont.getFontID(), mRegularFont);

        FontItem mFont2 = new FontItem(mActivity,
                5114090114754L,
                "fonts/Roboto-Light.ttf",
                true, false);
        addFont(mFont2.getFontID(), mFont2);

        FontItem mFont3 = new FontItem(mActivity,
                5114090157014L,
                "fonts/Roboto-Bold.ttf",
                true, false);
        addFont(mFont3.getFontID(), mFont3);

        FontItem mFont4 = new FontItem(mActivity,
                5114090158587L,
                "fonts/Roboto-Medium.ttf",
                true, false);
        addFont(mFont4.getFontID(), mFont4);

        FontItem mFont5 = new FontItem(mActivity,
                5114090144477L,
                "fonts/Roboto-Thin.ttf",
                true, false);
        addFont(mFont5.getFontID(), mFont5);

        FontItem mFont6 = new FontItem(mActivity,
                5114120110297L,
                "fonts/Roboto-BoldItalic.ttf",
                true, false);
        addFont(mFont6.getFontID(), mFont6);

        ContentLoader mContent = new ContentLoader(mActivity);
        ContentDB mContentDB = new ContentDB(mActivity);
        SQLiteDatabase db = mContentDB.getWritableDatabase();
        // Each row of type '9' names a content package. The loader returns the fonts in that
        // package, and each font goes through addFont.
        String sql = "SELECT * FROM contentbox WHERE type = '9'";
        Cursor mCursor = db.rawQuery(sql, null);
        while (mCursor.moveToNext()) {
            long mID = mCursor.getLong(mCursor.getColumnIndex("id"));
            // The readiness check runs per row. If the loader is not ready, every row is skipped
            // and only the asset fonts are registered.
            if (mContent.getIsReady()) {
                ArrayList<FontItem> mFontArray = mContent.loadFont(mID);
                if (mFontArray.size() > 0){
                    for (int i = 0; i < mFontArray.size(); i++) {
                        addFont(mFontArray.get(i).getFontID(), mFontArray.get(i));
                    }
                }

            }
        }
        // The cursor, the database and the helper are closed before the manager is marked
        // prepared.
        mCursor.close();
        db.close();
        mContentDB.close();
        mIsPrepared = true;
    }

    /**
     * Two fonts count as duplicates when their checksums match, and the first one seen wins.
     * LongSparseArray iterates keys in ascending order, so among non-theme fonts the lowest ID is
     * kept. Theme fonts are added afterwards, and only if no non-theme font already has their
     * checksum.
     */
    public ArrayList<Long> getFontsIdList(){
        ArrayList<Long> mIdList = new ArrayList<Long>();
        LongSparseArray<String> mThemeIDList = new LongSparseArray<String>();
        ArrayList<String> mCheckSum = new ArrayList<String>();
        for (int i = 0; i < mFontList.size(); i++){
            String CheckSum;
            if (mFontList.valueAt(i).isAssets()){
                // Asset fonts get a fixed checksum from the ID table below. An asset ID that is
                // missing from the table gets null, and ArrayList.contains treats nulls as equal,
                // so only the first such font is listed.
                CheckSum = getCheckSum(mFontList.keyAt(i));
            }else{
                String mPath = mFontList.valueAt(i).getPath();
                // A downloaded font's checksum is its file name. For example, a path ending in
                // "/Content/x/abc" yields "abc".
                CheckSum = mPath.substring(mPath.lastIndexOf("/") + 1, mPath.length());
            }

            if (!mCheckSum.contains(CheckSum)){
                if (!mFontList.valueAt(i).isThemeContent()){
                    mCheckSum.add(CheckSum);
                    mIdList.add(mFontList.keyAt(i));
                }else{
                    mThemeIDList.put(mFontList.keyAt(i), CheckSum);
                }
            }
        }
        for (int i = 0; i < mThemeIDList.size(); i++){
            if (!mCheckSum.contains(mThemeIDList.valueAt(i))){
                mCheckSum.add(mThemeIDList.valueAt(i));
                mIdList.add(mThemeIDList.keyAt(i));
            }
        }
        return mIdList;
    }

    public void addFont(long ID, FontItem font){
        // Fonts marked as theme content are not stored; they are ignored silently.
        if (!font.isThemeContent()) {
            mFontList.put(ID, font);
        }
    }

    public FontItem getFont(long ID){
        // Unknown IDs return the regular font rather than null.
        return mFontList.get(ID, mRegularFont);
    }

    /**
     * Returns true whenever the ID is present, even for an asset font, which stays in the map.
     */
    public boolean removeFont(long ID){
        boolean isRemove = false;
        if (mFontList.get(ID) != null){
            FontItem mFont = mFontList.get(ID);
            if (!mFont.isAssets()) {
                mFontList.remove(ID);
            }
            isRemove = true;
        }
        return isRemove;
    }

    public void destroy(){
        // mRegularFont is a field, so getFont keeps returning it after the map is cleared.
        mFontList.clear();
    }

    public void sync(){
        File mFile = mActivity.getExternalFilesDir(null);
        // Without an external files directory, nothing is checked or removed.
        if (mFile != null){
            ArrayList<Long> mIDList = new ArrayList<Long>();
            // Missing fonts are collected first and removed in a second loop, so the array is not
            // changed while it is walked by index.
            for (int i = mFontList.size() - 1; i >= 0 ; i--){
                FontItem mFontItem = mFontList.valueAt(i);
                if (!mFontItem.isAssets()) {
                    File file = new File(mFontItem.getPath());
                    if (!file.exists()) {
                        mIDList.add(mFontItem.getFontID());
                    }
                }
            }

            for (int i = 0; i < mIDList.size(); i++){
                removeFont(mIDList.get(i));
            }
        }
    }

    private String getCheckSum(long Id){
        String CheckSum = null;
        if (Id == 5114090135389L){
            CheckSum = "42dd3daecfa9192c08fee4bbd3bea78b14dd6e62";
        }else if (Id == 5114090114754L){
            CheckSum = "7d0421de4e1398fb9087378a9ccc9297bdbc84b9";
        }else if (Id == 5114090157014L){
            CheckSum = "393e488fc338b476bc0f6644adfe00f379e0cef2";
        }else if (Id == 5114090158587L){
            CheckSum = "01d4ccbdf1ba0a8e14497521686e1246f8dc57c4";
        }else if (Id == 5114090144477L){
            CheckSum = "09da138ca7b7a7c3ee7571530448c97702d6de86";
        }else if (Id == 5114120110297L) {
            CheckSum = "af94415c039bc36f20fbe1a2879838752bcc261b";
        }else if (Id == 5114090108532L){
            CheckSum = "5dc4ab26970eb043b4c8f3cefad7adafb48caf6f";
        }
        return CheckSum;
    }
}
