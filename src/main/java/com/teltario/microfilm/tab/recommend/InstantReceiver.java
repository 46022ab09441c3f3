/*
 * Builds an automatic "Daily" or "Weekly" mini-movie project from photo paths sent in a broadcast,
 * then broadcasts a notification when the project is saved. onReceive throttles to one run per
 * minute and hands the intent to receiverAsyncTask, which branches on the Intent_Type extra. Types
 * 0 and 1 run face detection across a five-thread pool (mFaceRunnable calling faceInfo), pick a
 * sample for the weekly JSON file and a sample for today's project, and pad short samples with
 * mRandomSelectThread. Type 2 merges every stored day from weeklyPhotoSet.json into one project
 * and deletes the file; type 3 only deletes it. The selection lists are shared receiver fields
 * that the background task fills and reassigns.
 */
package com.teltario.microfilm.tab.recommend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.miniservice.NotifyBroadcast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstantReceiver extends BroadcastReceiver {
    /**
     * Log tag used by every log call in this receiver, the worker classes included.
     */
    private final String TAG = "Re_InstantReceiver";
    private Context mContext;
    private int mType;
    private File weeklyFile;
    
    /**
     * Fewest photos that a daily project may be built from; also used in Step 4 as the lower bound
     * for using every incoming path.
     */
    private int instantLimit = 5;
    /**
     * Number of photos kept for today's slot in the weekly JSON file.
     */
    private int weeklyLimit = 5;
    /**
     * Most photos that one daily project may hold.
     */
    private int instantPhotoSize = 20;
    
    /**
     * Final selection passed to SaveProject; may be reassigned to point at mImagePath or
     * mFacePhoto rather than copied.
     */
    private ArrayList<String> mImage = new ArrayList<String>();
    private ArrayList<String> mImagePath = new ArrayList<String>();
    private ArrayList<Integer> mImageIndex = new ArrayList<Integer>();
    /**
     * Paths in which faceInfo found at least one face, filled concurrently by pool threads.
     */
    private ArrayList<String> mFacePhoto = new ArrayList<String>();
    private ArrayList<String> mWeeklyPhoto = new ArrayList<String>();

    /**
     * Static, so the one-minute throttle in onReceive is shared by every receiver instance in the
     * process.
     */
    private static long preTime = 0; 
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Math.abs also blocks a run when the clock has moved back by less than a minute since
        // preTime.
        if(Math.abs(System.currentTimeMillis() - preTime) < 60000){
            Log.e(TAG, "too many recommend!!");
            return;
        }else {
            // The timestamp is taken before the work starts, so a run that fails still blocks
            // others for 60 seconds.
            preTime = System.currentTimeMillis();
            mContext = context;
            Log.e(TAG, "receiverAsyncTask: start");
            // The photo decoding and face detection happen off the main thread in this task.
            new receiverAsyncTask(context, intent).execute();
        }
    }

    /**
     * Does all the work in doInBackground; onPostExecute is empty, so nothing is reported back to
     * the UI thread.
     */
    private class receiverAsyncTask extends AsyncTask <Void, Void, Void> {
        private Context mContext;
        private Intent mIntent;

        public receiverAsyncTask(Context context, Intent intent){
            this.mContext = context;
            this.mIntent = intent;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Set before the type checks so that the type 2 and type 3 branches can read or delete
            // the same weekly file.
            weeklyFile = new File(mContext.getFilesDir(), "weeklyPhotoSet.json");
            if(mIntent == null){
                Log.e(TAG, "return doInBackground: mIntent == null ");
                return null;
            }
            
            // -1 stands for a missing extra; 0 and 1 build a daily project, 2 the weekly project,
            // 3 clears the weekly file, and any other value falls through and does nothing.
            mType = mIntent.getIntExtra("Intent_Type", -1);
            if(mType == -1){
                Log.e(TAG, "return doInBackground: mType == -1 ");
                return null;
            }
            
            InstantRecommend mInstantRecommend = new InstantRecommend(mContext);
            // Every type, including the delete-only type 3, stops here when the storage check
            // fails.
            if(!mInstantRecommend.StorageStateCheck()){
                Log.e(TAG, "No Storage to get InstantRecommend!!!");
                return null;
            }

            /**********************************************************
             *                          INSTANT
             **********************************************************/

            if(mType == 0 || mType == 1){
                // A missing photo list skips all steps and only logs "No photos found".
                if( mIntent.getStringArrayListExtra("Photo_ArrayList") != null){
                    // Step. 1 Reset
                    mImagePath.clear();
                    mFacePhoto.clear();
                    mImageIndex.clear();
                    mWeeklyPhoto.clear();
                    mImage.clear();

                    // Step. 2 Get path list from Extra(Instant)
                    ArrayList<String> mImagePathGetFromIntent = mIntent.getStringArrayListExtra("Photo_ArrayList");
                    Log.e(TAG, "ImagePathGetFromIntent size: "+mImagePathGetFromIntent.size());
                    // Null entries are dropped, so the indexes given to mFaceRunnable follow
                    // mImagePath rather than the intent's list.
                    for(int i=0;i<mImagePathGetFromIntent.size();i++){
                        String path = (String) mImagePathGetFromIntent.get(i);
                        if(path != null){
                            mImagePath.add(path);
                        }
                    }
                    
                    // Step. 3 Get photos(with face) from all photoes
                    CountDownLatch totalImage = new CountDownLatch(mImagePath.size());
                    // Each submitted runnable counts the latch down in a finally block, so await
                    // below returns even when decoding throws.
                    ExecutorService mExecutor = Executors.newFixedThreadPool(5);
                    for(int index = 0; index < mImagePath.size(); index++){
                        mExecutor.submit(new mFaceRunnable(totalImage, mImagePath.get(index), index));
                    }
                    mExecutor.shutdown();
                    try {
                        totalImage.await();
                        Log.d(TAG,"Face: "+ mFacePhoto.size());
                        // mWeeklyPhoto and mFacePhoto now refer to the same list, so trimming or
                        // padding one changes the other, and Step 4 sees the result.
                        mWeeklyPhoto = mFacePhoto;
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    
                    CountDownLatch randomSelect = new CountDownLatch(1);
                    // Fewer than five face photos: the thread tops the list up with random
                    // non-duplicate paths from all incoming photos until it holds five or the
                    // supply runs out.
                    if(mWeeklyPhoto.size()<weeklyLimit){
                        mRandomSelectThread mRandomSelect = new mRandomSelectThread(weeklyLimit, mWeeklyPhoto, mImagePath, randomSelect);
                        mRandomSelect.start();
                    }else if(mWeeklyPhoto.size() >=weeklyLimit){
                        int tmpRandom = 0;
                        // Otherwise random entries are removed until exactly five remain; for
                        // example eight face photos lose three.
                        int removeCount = mWeeklyPhoto.size()-weeklyLimit;
                        for(int index = 0; index < removeCount; index++){
                            tmpRandom = (int)(Math.random()*(mWeeklyPhoto.size()));
                            mWeeklyPhoto.remove(tmpRandom);
                        }
                        randomSelect.countDown();
                    }
                    try {
                        randomSelect.await();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    
                    // Stores today's selection under the day-of-week key, replacing any earlier
                    // selection for the same weekday.
                    writeToJson_Photo(weeklyFile, mWeeklyPhoto);
                    Log.d(TAG, "mWeeklyPhoto: " + mWeeklyPhoto.size());
                    
                    // Step. 4 Check
                    Log.e(TAG, "start to create mImage");
                    // Between 5 and 20 incoming paths are all used as they are, e.g. 12 paths give
                    // a 12-photo project; fewer than 5 leave mImage empty and fail at Step 5.
                    if (mImagePath.size() >= instantLimit && mImagePath.size() <= instantPhotoSize) {                       
                        Log.d(TAG,"mImagePath.size() >= " +instantLimit+" && mImagePath.size() <= "+instantPhotoSize);
                        mImage = mImagePath;
                    }else if (mImagePath.size() > instantPhotoSize) {
                        Log.d(TAG,"mImagePath.size() > "+instantPhotoSize);
                        mImage = mFacePhoto;
                        CountDownLatch selectCount = new CountDownLatch(1);
                        // When 20 or fewer remain, the thread pads the list with random other
                        // paths until it holds 20.
                        if(mImage.size() <=instantPhotoSize){
                            Log.d(TAG, "mRandomSelectThread.start()");
                            mRandomSelectThread threadRandomPhoto = new mRandomSelectThread(instantPhotoSize, mImage, mImagePath, selectCount);
                            threadRandomPhoto.start();
                        }else if (mImage.size() > instantPhotoSize) {
                            Log.d(TAG,  " random delete!");
                            Log.d(TAG," mWeeklyPhoto.size()-instantPhotoSize: "+(mWeeklyPhoto.size()-instantPhotoSize));
                            int tmpRandom = 0;
                            // Random removals until exactly 20 are left.
                            while(mImage.size() > instantPhotoSize){
                                tmpRandom = (int)(Math.random()*(mImage.size()));
                                Log.d(TAG,  "random delete!! : "+tmpRandom);
                                mImage.remove(tmpRandom);
                            }
                            selectCount.countDown();
                        }
                        try {
                            selectCount.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Step. 5 Check
                    Log.e(TAG, "ImagePaths size: " + mImage.size());
                    // The project needs at least five photos, whichever branch filled mImage.
                    if (mImage.size() < instantLimit) {
                        Log.e(TAG, "InstantRecommend FAIL!!!");
                    } else {

                        // Step. 6 Create
                        int type = 0;
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so Sunday, Tuesday,
                        // Thursday and Saturday pick mode 1002 and the other days pick 1001.
                        if((Calendar.getInstance().get(Calendar.DAY_OF_WEEK)%2) == 1){
                            type = 1002;
                        }else{
                            type = 1001;
                        }
                        int mProjectID = mInstantRecommend.getProjectExist();
                        Log.e(TAG, "mProjectID: "+mProjectID);
                        // A result of -1 or less is treated as failure and no notification is
                        // sent.
                        int mID = mInstantRecommend.SaveProject(type, mProjectID, mImage, "Daily");

                        // Step. 7 Check
                        if (mID > -1) {
                            Log.e(TAG, "InstantRecommend DONE!!!");

                            // Step. 8 Notify Dialog
                            Intent mPreviewIntent = new Intent(mContext, NotifyBroadcast.class);
                            // The raw Intent_Type extra is read again and is equal to mType here;
                            // both are forwarded as Recommend_Intent_Type and Recommend_DayType.
                            mPreviewIntent.putExtra("Recommend_Intent_Type", mIntent.getIntExtra("Intent_Type", -1));
                            mPreviewIntent.putExtra("Recommend_Finish", true);
                            mPreviewIntent.putExtra("Recommend_ID", mID);
                            mPreviewIntent.putExtra("Recommend_MiniMovieMode", type);
                            mPreviewIntent.putExtra("Recommend_DayType", mType);
                            // google analytics
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)", "Notification", "Notification Push", null);
                            Log.d(TAG, "NotifyPush");
                            mContext.sendBroadcast(mPreviewIntent);
                        } else {
                            Log.e(TAG, "InstantRecomend FAIL!!!");
                        }
                    }
                }else{
                    Log.e(TAG, "No photos found");
                }                
            }else if(mType == 2){
                // Clears the field, but the loop below fills a local list of the same name, which
                // is what is saved.
                mImage.clear();
                JSONObject mWeeklyImage = parseJson(weeklyFile);
                if(mWeeklyImage!= null){
                    JSONArray mEverydayPhoto;
                    ArrayList<String> mImage = new ArrayList<String>();
                    // Keys 1 to 7 match the DAY_OF_WEEK keys written by writeToJson_Photo, so
                    // every stored weekday is merged in Sunday-first order.
                    for(int i=1;i<=7;i++){
                        // Missing days are skipped; a malformed day entry is logged and skipped by
                        // the catch while the other days are still read.
                        if(!mWeeklyImage.isNull(String.valueOf(i))){
                            try {
                                mEverydayPhoto = mWeeklyImage.getJSONObject(String.valueOf(i))
                                        .getJSONArray("PhotoSet");
                                for(int j=0; j<mEverydayPhoto.length(); j++){
                                    mImage.add(mEverydayPhoto.get(j).toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The weekly project always uses mode 1002, whatever the weekday.
                    int type = 1002;
                    int mProjectID = mInstantRecommend.getProjectExist();
                    // This call runs even when the merged list is empty, since no minimum is
                    // checked here.
                    int mID = mInstantRecommend.SaveProject(type, mProjectID, mImage, "Weekly");

                    // Check
                    if (mID > -1) {
                        Log.e(TAG, "Instant Weekly Recommend DONE!!!");
                        // Notify Dialog
                        Intent mPreviewIntent = new Intent(mContext, NotifyBroadcast.class);
                        mPreviewIntent.putExtra("Recommend_Intent_Type", mIntent.getIntExtra("Intent_Type", -1));
                        mPreviewIntent.putExtra("Recommend_Finish", true);
                        mPreviewIntent.putExtra("Recommend_ID", mID);
                        mPreviewIntent.putExtra("Recommend_MiniMovieMode", type);
                        mPreviewIntent.putExtra("Recommend_DayType", mType);
                        // google analytics
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)", "Notification", "Notification Push", null);
                        Log.d(TAG, "NotifyPush");
                        mContext.sendBroadcast(mPreviewIntent);
                    } else {
                        Log.e(TAG, "Instant Weekly Recommend FAIL!!!");
                    }
                    
                    // Deleted whether or not the save succeeded, so the next week starts from an
                    // empty file.
                    weeklyFile.delete();
                }
            }else if(mType == 3){
                weeklyFile.delete();
            }                
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
    
    /**
     * Tops up a shared list in place with random entries from a copy of another list until the
     * target size is reached; the caller waits on the latch.
     */
    class mRandomSelectThread extends Thread{
        private int limitCount;
        private ArrayList<String> addArrayList;
        private ArrayList<String> mRemoveList;
        final CountDownLatch control ;
        
        public mRandomSelectThread(int limit, ArrayList<String> toAddArrayList, ArrayList<String> toRemoveList, CountDownLatch count){
            limitCount = limit;
            addArrayList = toAddArrayList;
            // Cloned, so removing picked entries never changes the caller's list such as
            // mImagePath.
            mRemoveList = (ArrayList<String>) toRemoveList.clone();
            control = count;
        }
        
        public void run(){
            super.run();
        
            try{
                // Reads the receiver's mImagePath field rather than the list passed in; either
                // being empty ends the thread at once.
                if(mImagePath.size() == 0 || mRemoveList.size() == 0){
                    Log.e(TAG, "No data!!");
                    control.countDown();
                    return;
                }

                int tmpRan;
                // Each pick removes the entry from the copy, so no path is tried twice and
                // duplicates already present in the target are skipped.
                while(addArrayList.size() < limitCount){
                    tmpRan = (int)(Math.random()*(mRemoveList.size()));
                    String tmpPath = String.valueOf(mRemoveList.get(tmpRan));
                    mRemoveList.remove(tmpRan);
                    if(!addArrayList.contains(tmpPath)){
                        addArrayList.add(tmpPath);
                    }
                }
            }catch(IndexOutOfBoundsException e){
                // When the copy runs out before the limit, the empty list has size zero, get(0)
                // throws, and this catch ends the loop with fewer than limitCount entries.
                e.printStackTrace();
            }

            // Always reached after the catch, so the waiting task is never left blocked by a short
            // supply.
            control.countDown();
        }
    }
    
    /**
     * Runs face detection on one path and records it when at least one face is found; the latch is
     * counted down in every case.
     */
    class mFaceRunnable implements Runnable {
        final CountDownLatch totalCount ;
        String picPath;
        int mIndex;
        
        public mFaceRunnable(CountDownLatch count, String path, int index){
            totalCount = count;
            picPath = path;
            mIndex = index;
        }
        
        @Override
        public void run() {
            try {
                if (faceInfo(picPath) > 0) {
                    // runs on several pool threads at once
                    synchronized (InstantReceiver.this) {
                        // The photo list and its index list are added under the same lock, so each
                        // path and its index are added together, though order across threads
                        // follows completion, not input.
                        mFacePhoto.add(picPath);
                        mImageIndex.add(mIndex);
                    }
                }
            } finally {
                // In finally, so an exception from faceInfo still releases the waiting task.
                totalCount.countDown();
            }
        }
    }
    
    /**
     * Returns the number of faces found, or -1 when the file can't be decoded or the detector
     * class is absent; callers treat any count above zero as a face photo.
     */
    public int faceInfo(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass decodes bounds only, filling outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        // Second pass decodes at the reduced sample size; for a 4000x3000 photo the sample is 3,
        // giving about 1333x1000.
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        options.inDither = false;

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inPreferQualityOverSpeed = true;
        options.inInputShareable = true;
        // Null here means the file could not be decoded and yields -1.
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return -1;
        }
        // Makes a mutable ARGB_8888 copy before scaling.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();

        final int max_size_limit = 1080;
        // A side over 1080 is scaled down by one common factor; the 1333x1000 example scales by
        // 1080/1333, about 0.81, to roughly 1080x810.
        if (Math.max(bHeight, bWidth) > max_size_limit) {
            float scaleWidth = ((float) max_size_limit) / Math.max(bHeight, bWidth);
            float scaleHeight = ((float) max_size_limit) / Math.max(bHeight, bWidth);
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bWidth, bHeight, matrix, true);
        }

        int mFaceCount = -1;
        int MAX_FACES = 10;
        FaceDetector mFaceDetect;
        FaceDetector.Face[] Faces = new FaceDetector.Face[MAX_FACES];

        try {
            // A missing detector class is caught below and leaves the count at -1.
            Class.forName("android.media.FaceDetector");
            // FaceDetector works on RGB_565 bitmaps, hence the conversion; the same-size scale
            // only produces a new bitmap to copy from.
            Bitmap mTmpImage = Bitmap.createScaledBitmap(
                    bitmap, bitmap.getWidth(), bitmap.getHeight(), true)
                    .copy(Bitmap.Config.RGB_565, true);
            mFaceDetect = new FaceDetector(
                    mTmpImage.getWidth(), mTmpImage.getHeight(), MAX_FACES);
            
            // Finds at most MAX_FACES (10) faces, so the count never exceeds 10.
            mFaceCount = mFaceDetect.findFaces(mTmpImage, Faces);
            
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return mFaceCount;
    }
    
    /**
     * Returns the whole-number ratio of the longest side to 1080, rounded down, or 1 when the
     * image is small; e.g. 2500 pixels gives 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        int bWidth = options.outWidth;
        int bHeight = options.outHeight;
        int inSample = 1;

        final int max_size_limit = 1080;
        if (Math.max(bHeight, bWidth) > max_size_limit) {
            inSample = (int) ((float) Math.max(bHeight, bWidth) / (float) max_size_limit);
        }
        return inSample;
    }
    
    /**
     * Reads any existing weekly JSON, sets today's day-of-week key to a PhotoSet array of the
     * given paths, and writes the whole object back.
     */
    public void writeToJson_Photo(File mFile, ArrayList<String> facePhoto){
        //if file not exist create new one.
        JSONObject JsonObject = null;
        try {
            // A newly created file is empty, so it is not parsed and a fresh object is used.
            if(mFile.createNewFile()) {
                JsonObject = null; 
            }else{
                // An unreadable or invalid file gives null, which also starts a fresh object and
                // drops the other days.
                JsonObject = parseJson(mFile); 
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        FileOutputStream os = null;
        JSONObject jObj = new JSONObject();
        JSONArray jArray = new JSONArray();
        try {
            // Opening the stream truncates the file, so all content must be rebuilt from
            // JsonObject before writing.
            os = new FileOutputStream(mFile);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // Same 1 to 7 weekday numbering that the type 2 branch reads back.
            int mDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            if(JsonObject != null){
                jObj = JsonObject;
            }
            JSONObject superset = new JSONObject();
            for(int i=0; i<facePhoto.size(); i++){
                jArray.put(facePhoto.get(i));
            }
            superset.put("PhotoSet", jArray);
            // putOpt replaces an existing entry for the same weekday.
            jObj.putOpt(String.valueOf(mDay), superset);
            // Writes with the platform default charset, matching the plain new String(buffer) in
            // parseJson.
            os.write(jObj.toString().getBytes());
            os.close();
            os = null;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * Returns the file's JSON object, or null when it is missing, cannot be read or does not
     * parse.
     */
    private JSONObject parseJson(File mFile){
        InputStream is;
        String json = "";
        JSONObject tmpJson = null;
        int size = 0;
        if(!mFile.exists()) return null;
        try {
            is = new FileInputStream(mFile);
            // The buffer is sized from available() and filled by a single read call.
            size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer);
            // An empty file throws JSONException here and so returns null.
            tmpJson = new JSONObject(json);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return tmpJson;
    }
    
}
