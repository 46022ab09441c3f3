/*
 * Remembers the single app last chosen for sharing a video (label, package, activity class) in the
 * private "video-sharehistory" preferences, and checks that it can still receive a video share.
 * Each save overwrites the previous one, the getters return null until something is saved, and
 * containsShareHistory tells whether the stored package still qualifies.
 */
package com.teltario.microfilm.sharedialog;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ShareHistory {
    private Context mContext;
    private SharedPreferences mVideoSharePrefs = null;

    public ShareHistory (Context context) {
        mContext = context;
        mVideoSharePrefs = mContext.getSharedPreferences("video-sharehistory", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so the getters see the new values as soon as this returns.
     */
    public void setShareHistory (String appName, String pkgName, String clsName) {
        mVideoSharePrefs.edit()
                .putString("appName", appName)
                .putString("pkgName", pkgName)
                .putString("clsName", clsName)
                .commit();
    }

    public boolean containsShareHistory () {
        return checkAPExist(mVideoSharePrefs.getString("pkgName", null));
    }

    public String getAppName () {
        return mVideoSharePrefs.getString("appName", null);
    }

    public String getPkgName () {
        return mVideoSharePrefs.getString("pkgName", null);
    }

    public String getClsName () {
        return mVideoSharePrefs.getString("clsName", null);
    }

    private boolean checkAPExist(String pkgName) {
        // The cast requires the context to be a ContextWrapper.
        final PackageManager pm = ((ContextWrapper) mContext).getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("video/*");
        List<ResolveInfo> mPackages = pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < mPackages.size(); i++) {
            String mPackageName =  mPackages.get(i).activityInfo.packageName;
            // The match is by package only, and a null stored name never matches, so an empty
            // history yields false.
            if (mPackageName.equals(pkgName))
                return true;
        }
        return false;
    }
}
