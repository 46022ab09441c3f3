/*
 * Turns a broadcast carrying photo content URIs into a saved instant draft project, then tells
 * NotifyBroadcast that the draft is finished. Each URI is resolved to a file path through
 * MediaStore, up to the app's mPickPhotosNumber limit. A project is saved only when storage is
 * available and at least five paths resolve. The resolved paths are held in a field that is
 * cleared at the start of each broadcast that carries photos.
 */
package com.teltario.microfilm.mydraft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.miniservice.NotifyBroadcast;

import java.util.ArrayList;

public class InstantReceiver extends BroadcastReceiver {
    private final String TAG = "InstantReceiver";
    private Context mContext;
    /**
     * Reused across broadcasts, so it is cleared before each fill to keep paths from an earlier
     * broadcast from piling up.
     */
    private ArrayList<String> mImagePath=new ArrayList<String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // The analytics event is sent for every broadcast, including ones rejected by the check
        // below.
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Instant MiniMovie","Notification","Notification Push",null);
        // A missing Intent_Type reads as the -1 default, and such broadcasts are ignored.
        if(intent != null && intent.getIntExtra("Intent_Type", -1) != -1) {
            InstantDraft mInstantDraft = new InstantDraft(context);
            if (mInstantDraft.StorageStateCheck()) {
                if (intent.getStringArrayListExtra("Photo_ArrayList") != null) {
                    mImagePath.clear();
                    ArrayList<String> mImagePathGetFromIntent = intent.getStringArrayListExtra("Photo_ArrayList");
                    Log.e(TAG, "ImagePathGetFromIntent size: " + mImagePathGetFromIntent.size());
                    // Stops at whichever is smaller, the URIs supplied or mPickPhotosNumber. For
                    // example, 30 URIs with a limit of 25 examines 25, and URIs that do not
                    // resolve are skipped, so fewer paths may result.
                    for (int i = 0; i < mImagePathGetFromIntent.size()&&i<((MicroFilmImpl)mContext.getApplicationContext()).mPickPhotosNumber; i++) {
                        String path=getContentUriRealPath(Uri.parse(mImagePathGetFromIntent.get(i)));
                        if(path !=null){
                            mImagePath.add(path);
                        }
                    }
                    Log.e(TAG, "ImagePaths size: " + mImagePath.size());
                    // With fewer than five resolved paths, nothing is saved and nothing is
                    // broadcast.
                    if(mImagePath.size() <5){
                        Log.e(TAG, "InstantDraft FAIL!!!");
                    }else {
                        // 20 or more photos make a movie draft, fewer make the other draft type
                        int type;
		                if(mImagePath.size()>=20){
                            type = 1001;
		                }else{
                            type = 1002;
		                }

                        int mProjectID = mInstantDraft.getProjectExist();
                        // A result of -1 or lower counts as a failed save.
                        if (mInstantDraft.SaveProject(type, mProjectID, mImagePath) > -1) {
                            Log.e(TAG, "InstantDraft DONE!!!");
                            Intent mPreviewIntent = new Intent(mContext, NotifyBroadcast.class);
                            // Forwards the incoming request type so the notifier knows which
                            // request finished.
                            mPreviewIntent.putExtra("Draft_Intent_Type", intent.getIntExtra("Intent_Type", -1));
                            mPreviewIntent.putExtra("Draft_Finish", true);
                            mContext.sendBroadcast(mPreviewIntent);
                        }else {
                            Log.e(TAG, "InstantDraft FAIL!!!");
                        }

                    }
                }else{
                    Log.e(TAG, "No photos found");
                }
            }else{
                Log.e(TAG, "No Storage to get InstantDraft!!!");
            }
        }
    }




    /**
     * Reads the DATA column from the first row. It returns null when the query yields no cursor or
     * no rows, or when it throws, and the finally block closes the cursor in every case.
     */
    public String getContentUriRealPath(Uri contentUri) {
        Cursor cursor = null;
        try {
        String[] proj = { MediaStore.Images.Media.DATA };
        cursor = mContext.getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.getString(column_index);
        }
        return null;
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if(cursor !=null)
            cursor.close();
        }
        return null;
    }
}
