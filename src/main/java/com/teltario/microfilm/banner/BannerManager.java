/*
 * Keeps banner state for the process in one lazily created instance: two status codes and two sets
 * of parallel lists holding storage file names, click URLs and download URLs. The "Old" lists are
 * replaced whole by their setters, while the "New" lists grow by one entry per setter call and are
 * emptied by initDownloadArray. ifBannerAllExit checks that every named banner file exists in the
 * app's private Banner directory. onDestroy resets the statuses and drops the instance, so the
 * next getinstance starts fresh.
 */
package com.teltario.microfilm.banner;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class BannerManager {

    private static BannerManager mBannerManager = null;
    public int mBannerStatus = 0;
    public int mBannerDownloadStatus = 0;
    private Context mContext;
    private ArrayList<String> mStorgeNameArrayOld = new ArrayList<String>();
    private ArrayList<String> mClickUrlArrayOld = new ArrayList<String>();
    private ArrayList<String> mDownloadUrlArrayOld = new ArrayList<String>();
    private ArrayList<String> mStorgeNameArrayNew = new ArrayList<String>();
    private ArrayList<String> mClickUrlArrayNew = new ArrayList<String>();
    private ArrayList<String> mDownloadUrlArrayNew = new ArrayList<String>();

    private BannerManager(Context context) {
        this.mContext = context;
    }

    /**
     * Lazy and unsynchronized. The Context from the first call is kept, and later calls ignore
     * theirs until onDestroy clears the instance.
     */
    public static BannerManager getinstance(Context context) {
        if (null == mBannerManager) {
            mBannerManager = new BannerManager(context);
        }
        return mBannerManager;
    }

    public void setBannerStatus(int status) {
        this.mBannerStatus = status;
    }

    public void setBannerDownloadStatus(int status) {
        this.mBannerDownloadStatus = status;
    }

    /**
     * Stores the caller's list itself, so changes made through either reference are seen by both.
     */
    public void setStorgeNameArrayOld(ArrayList<String> name) {
        this.mStorgeNameArrayOld = name;
    }

    public void setClickUrlArrayOld(ArrayList<String> url) {
        this.mClickUrlArrayOld = url;
    }

    public void setDownloadUrlArrayOld(ArrayList<String> url) {
        this.mDownloadUrlArrayOld = url;
    }

    /**
     * Appends rather than replaces; call initDownloadArray first to start a fresh batch.
     */
    public void setStorgeNameArrayNew(String name) {
        this.mStorgeNameArrayNew.add(name);
    }

    public void setClickUrlArrayNew(String url) {
        this.mClickUrlArrayNew.add(url);
    }

    public void setDownloadUrlArrayNew(String url) {
        this.mDownloadUrlArrayNew.add(url);
    }

    public int getBannerStatus() {
        return mBannerStatus;
    }

    public int getBannerDownloadStatus() {
        return mBannerDownloadStatus;
    }

    public ArrayList<String> getStorgeNameArrayOld() {
        return this.mStorgeNameArrayOld;
    }

    public ArrayList<String> getClickUrlArrayOld() {
        return this.mClickUrlArrayOld;
    }

    public ArrayList<String> getDownloadUrlArrayOld() {
        return this.mDownloadUrlArrayOld;
    }

    public ArrayList<String> getStorgeNameArrayNew() {
        return this.mStorgeNameArrayNew;
    }

    public ArrayList<String> getClickUrlArrayNew() {
        return this.mClickUrlArrayNew;
    }

    public ArrayList<String> getDownloadUrlArrayNew() {
        return this.mDownloadUrlArrayNew;
    }

    public void initDownloadArray() {
        initStorgeNameArrayNew();
        initClickUrlArrayNew();
        initDownloadUrlArrayNew();
    }

    public void initBannerStatus() {
        setBannerStatus(0);
        setBannerDownloadStatus(0);
    }

    public void initStorgeNameArrayNew() {
        mStorgeNameArrayNew.clear();
    }

    public void initClickUrlArrayNew() {
        mClickUrlArrayNew.clear();
    }

    public void initDownloadUrlArrayNew() {
        mDownloadUrlArrayNew.clear();
    }

    /**
     * True only when the three Old lists have the same length, as parallel lists need.
     */
    public boolean isBannerInfoCorrect() {
        return  mStorgeNameArrayOld.size() == mClickUrlArrayOld.size() &&  mStorgeNameArrayOld.size() == mDownloadUrlArrayOld.size();
    }

    /**
     * True when the Old name list is null, empty, or holds only null or "None" entries. A single
     * real name makes it false.
     */
    public boolean isBannerAllNull() {
        boolean isStorgeNameNull = true;
        if (mStorgeNameArrayOld != null) {
            for (int i = 0; i < mStorgeNameArrayOld.size(); i++) {
                if (mStorgeNameArrayOld.get(i) != null && !mStorgeNameArrayOld.get(i).equals("None")) {
                    isStorgeNameNull = false;
                }
            }
        }
        return isStorgeNameNull;
    }

    /**
     * False when there are no real names. Otherwise each name other than null or "None" must be an
     * existing regular file under the private Banner directory, which getDir creates if absent.
     * For example, ["None", "a.png"] checks only Banner/a.png.
     */
    public boolean ifBannerAllExit() {
        Boolean mCorBoolean = true;
        if (!isBannerAllNull()) {
            for (String paths : mStorgeNameArrayOld) {
                if (paths != null && !paths.equals("None")) {
                    File mydir = mContext.getDir("Banner", Context.MODE_PRIVATE); //Creating an internal dir;
                    File file = new File(mydir, paths);

                    Uri uri = Uri.fromFile(file);

                    if (uri == null) {
                        return false;
                    }
                    if (!isUriFromFile(uri)) {
                        return false;
                    }
                    if (!isFileExisted(mContext, uri.getPath())) {
                        return false;
                    }
                }
            }
        } else {
            mCorBoolean = false;
        }
        return mCorBoolean;
    }

    public static boolean isUriFromFile(Uri uri) {
        return uri.getScheme().equalsIgnoreCase("file");
    }

    public static boolean isFileExisted(Context context, String path) {
        File image = new File(path);

        return image.exists() && image.isFile();
    }

    /**
     * The lists are not cleared here. The next getinstance builds a new instance whose lists start
     * empty.
     */
    public void onDestroy() {
        initBannerStatus();
        mBannerManager = null;
    }
}
