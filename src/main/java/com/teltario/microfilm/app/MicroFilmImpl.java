/*
 * Holds process-wide state for the app. onCreate sets up the ORM, the ad id, the analytics flag,
 * which receivers are enabled and a memory-based photo budget, then logs the device's AVC encoder
 * limits. The shared state is the media list mMediaInfo. addInfo, removeInfo, rescandata,
 * setCountId and onDestroy change it while holding mLock, and rescandata must run after edits so
 * the parallel lists and the start and end dates match it. Static helpers hand out lazily built
 * per-page ad managers, gate network use behind a dialog from one shared CTAChecker, and clear
 * input-method fields that point at views of a given context.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.teltario.microfilm.GoogleAnalytics.AnalyticsSettings;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.contentmanager.ad.FacebookADManager;
import com.teltario.microfilm.cta.CTAChecker;
import com.teltario.microfilm.engine.CodecAssessment;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.ThreadPool;
import com.teltario.microfilm.util.Util;
import com.teltario.miniservice.MiniBroadcastReceiver;
import com.teltario.miniservice.NotifyBroadcast;
import com.orm.SugarContext;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class MicroFilmImpl extends Application {
    /**
     * Set at the start of onCreate. getContext dereferences it, so calling getContext before the
     * Application is created throws a NullPointerException.
     */
    private static MicroFilmImpl instance = null;
    /**
     * The seven page managers below are each built on first request by getFacebookADManager and
     * then reused for the life of the process.
     */
    private static FacebookADManager themeFacebookADManager = null;
    private static FacebookADManager slideshowFacebookADManager = null;
    private static FacebookADManager musicFacebookADManager = null;
    private static FacebookADManager draftFacebookADManager = null;
    private static FacebookADManager momentsFacebookADManager = null;
    private static FacebookADManager inspirationFacebookADManager = null;
    private static FacebookADManager myworkFacebookADManager = null;
    public FbMessengerActivity mFbMessengerActivity;
    /**
     * One checker is shared by all three checkCTANetworkPermission variants and is dropped again
     * in onDestroy.
     */
    private static CTAChecker mchecker = null;
    private ThreadPool mBitmapThreadPool;
    private ThreadPool mLocationThreadPool;
    /**
     * Assigned in onCreate after the analytics setup. Until then getAppContext returns null, and
     * so do the ad managers built from it.
     */
    private static Context context;

    private ArrayList<MediaInfo> mMediaInfo = new ArrayList<MediaInfo>();

    /**
     * Static, so it is computed once when the class loads, from the external storage root. The
     * temp paths below are built from it.
     */
    public static final String mSavePath = Environment.getExternalStorageDirectory().toString() + "/Movies/MiniMovie/";
    public int MicroFilmID = -1;

    /**
     * These six lists run parallel to mMediaInfo: index i in each list describes the same item.
     * They are filled only by rescandata, so they go stale after any add or remove until it runs
     * again.
     */
    private ArrayList<String> mPath = new ArrayList<String> ();
    private ArrayList<Integer> mType = new ArrayList<Integer> ();
    private ArrayList<Integer> mRotate = new ArrayList<Integer> ();
    private ArrayList<Long> mDate = new ArrayList<Long>();
    private ArrayList<Double> mLatitude = new ArrayList<Double>() ;
    private ArrayList<Double> mLongitude = new ArrayList<Double>() ;

    public SparseArray<Bitmap> mImageCache = new SparseArray<Bitmap>(10);
    public SparseArray<ProcessGL.CreateCropImageTask> mImageTaskCache = new SparseArray<ProcessGL.CreateCropImageTask>(10);
    public ProcessGL.CreateCropImageTask mTempTask;
    /**
     * A value of 0 means no start date is set yet. rescandata leaves both dates at 0 when the
     * media list is empty.
     */
    public long mStartDate = 0;
    public long mEndDate = 0;

    public String mCompleteBitmapDir = mSavePath + "temp/";
    public String mCompleteBitmapFilePath = mSavePath + "temp/" + ".temp.jpeg";
    public String mNoMediaFilePath = mSavePath + "temp/" + ".nomedia";
    public boolean mCompleteShow = true;
    public boolean mStartPage = false;
    public String mVersionName = "";

    private int ItemCount = 0;
    public Bitmap mCompleteBitmap;
    public int InfoCounter = 0;
    public boolean InApp = false;
    /**
     * The three values below start as defaults and are overwritten in onCreate from device memory
     * and heap size.
     */
    public int mPickPhotosNumber = 50;
    public int mMixThemeTimeLimit = 5;
    public int mPickerPhotosNumberVideoshow = 1;
    public int ImagemaxEdge = 960;
    public static boolean isPlayStoreAvailable(Context context) {
        try {
            // A missing package raises NameNotFoundException, which is caught below and reported
            // as false. An installed package reports its enabled flag.
            ApplicationInfo aInfo = context.getPackageManager().getApplicationInfo("com.android.vending", 0);
            return aInfo.enabled;
        } catch (Exception e) {
            return false;
        }
    }
    public static boolean isUserFeedbackAvailable(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.teltario.userfeedback", 0);
            // True only when the package is installed, meets a minimum version code and is
            // enabled. Any lookup failure gives false.
            return ((pInfo.versionCode >= 1520200212) && (true == pInfo.applicationInfo.enabled));
        } catch (Exception e) {
            return false;
        }
    }

    public static Context getAppContext() {
        return MicroFilmImpl.context;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    private Object mLock = new Object();
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The push SDK keeps its messages (push.bean.Message) with Sugar ORM.
        SugarContext.init(this);

        try {
            StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
            // Builds on the current policy, so only disk reads and writes on this thread are
            // relaxed and every other rule is kept. A failure is printed and startup continues.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitDiskWrites().permitDiskReads().build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        PermissionCheck.GetPermissionState(this);

        SharedPreferences preferences = getSharedPreferences("ad_data", MODE_PRIVATE);
        // 0f is the default for a missing key, so it means no id has been stored yet. nextFloat
        // returns a value in [0, 1). A draw of exactly 0 would be redrawn on the next start.
        float ranId = preferences.getFloat("uuid_for_ad", 0f);
        if (ranId == 0f) {
            // Random per-install value stored for ads
            final Random r = new Random();
            preferences.edit().putFloat("uuid_for_ad", r.nextFloat()).apply();
        }

        Handler handler = new Handler();
        // When the analytics setting has its NONE value and the CTA check fails, the tracker flag
        // comes from a local preference that defaults to true. Otherwise the flag comes from the
        // system setting, and an observer is registered to keep it current.
        if( (AnalyticsSettings.get("ASUS_ANALYTICS").equals("NONE_ASUS_DEVICE")) && !(GeoInfo.isCTA())) {

            SharedPreferences prefs = getSharedPreferences("inspireasus-shareprefs", Context.MODE_PRIVATE);
            AsusTracker.isEnable = prefs.getBoolean("inspireasus-flag", true);

        } else {

            mObserver = new AnalyticsObserver(handler, this);
            AnalyticsSettings.registerContentObserver(this, mObserver);
            AsusTracker.isEnable = AnalyticsSettings.getEnableAsusAnalytics(this);
        }

        MicroFilmImpl.context = getApplicationContext();

        // Any marker file left at the storage root from an earlier run is removed on every start.
        File mFile = new File(Environment.getExternalStorageDirectory().toString(), ".MFCheck");
        if(mFile.exists()){
            mFile.delete();
        }

        SharedPreferences mMiniPreference =
                getSharedPreferences("MiniPreference", MODE_PRIVATE);
        // The preference defaults to true, so both receivers are enabled until the user turns it
        // off. DONT_KILL_APP lets the change apply without stopping the running process.
        boolean bChecked = mMiniPreference.getBoolean("checkbox_state", true);
        if(bChecked) {
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, MiniBroadcastReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, NotifyBroadcast.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }else {
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, MiniBroadcastReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, NotifyBroadcast.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }


        try {
            mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // The 3072 tier also needs the analytics setting to be something other than its NONE
        // value. On a smaller device, or with that NONE value, the next tiers give 60 or 50
        // photos.
        if(Util.getTotalMemorySize(getContext())>3072
                && !AnalyticsSettings.get("ASUS_ANALYTICS").equals("NONE_ASUS_DEVICE")) {
            mPickPhotosNumber=100;
        } else if(Util.getTotalMemorySize(getContext())>1024) {
            mPickPhotosNumber=60;
        } else {
            mPickPhotosNumber=50;
        }

        // Shrink the max image edge so the picked photos fit in 70% of the heap
        long mNeedMem=(ImagemaxEdge*(ImagemaxEdge*4))*mPickPhotosNumber;
        long heapSize = Runtime.getRuntime().maxMemory();

        if (heapSize > 0 ){
            if(heapSize*0.7 < mNeedMem) {
                // The edge is the per-photo budget divided by (ImagemaxEdge*4), not a square root.
                // For example, with a 268,435,456-byte heap and 60 photos, 70% is about
                // 187,904,819 and need is 221,184,000. Then 187,904,819/60/3840 gives about
                // 815.56, which truncates to 815.
                int edge = (int)(((heapSize*0.7f)/mPickPhotosNumber)/(ImagemaxEdge*4));
                if(edge<ImagemaxEdge)
                {
                    // The edge never drops below 200. It is only lowered, never raised above 960.
                    if(edge>200)
                        ImagemaxEdge=edge;
                    else
                        ImagemaxEdge=200;
                }
            }
        }

        // This forces an even edge, so the example's 815 becomes 816.
        if( (ImagemaxEdge%2) != 0 )
            ImagemaxEdge=ImagemaxEdge+1;

        debugLog('i', "MediaPool", "(debug) ", "MicroFilm Version: " + mVersionName, null);
        debugLog('i', "MediaPool", "(debug) ", "---Image---\n Device Memory(RAM): "+Util.getTotalMemorySize(getContext())+", heapSize: "+heapSize
                            +"\n PickPhotosNumber: " + mPickPhotosNumber + ", MixThemeTimeLimit: " + mMixThemeTimeLimit
                            + ", ImagemaxEdge: " + ImagemaxEdge, null);
        MediaCodecInfo codecInfo = CodecAssessment.selectCodec(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Each of these early returns ends onCreate. Only the encoder log follows them, but any
        // step that must run on every start has to go above them.
        if (codecInfo == null) return;

        CodecCapabilities codecCap = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (codecCap == null) return;

        MediaCodecInfo.VideoCapabilities videoCap = codecCap.getVideoCapabilities();
        if (videoCap == null) return;

        debugLog('i', "MediaPool", "(debug) ", "---Video---\n Codec Name: " + codecInfo.getName()
                + "\n Bitrate Range = " + videoCap.getBitrateRange().getLower() + " ~ " + videoCap.getBitrateRange().getUpper()
                + "\n Width Alignment = " + videoCap.getWidthAlignment() + ", Height Alignment = " + videoCap.getHeightAlignment()
                + "\n Supported Size = " + videoCap.getSupportedWidths().getUpper() + " x " + videoCap.getSupportedHeights().getUpper(), null);

    }


    /**
     * Returns the live list, not a copy. Callers that change it directly bypass mLock.
     */
    public ArrayList<MediaInfo> getMediaInfo(){
        return mMediaInfo;
    }

    /**
     * Swaps in the caller's list as the new backing list. Later locked methods and rescandata work
     * on it, and the parallel lists stay stale until rescandata runs.
     */
    public void replaceMediaInfo(ArrayList<MediaInfo> mInfo){
        mMediaInfo = mInfo;

    }


    public void addInfo(MediaInfo info){
        synchronized(mLock){
            mMediaInfo.add(info);
        }
    }
    /**
     * A start of 0 counts as unset, so the first date always replaces it. For example, dates 500
     * then 300 give start 300 and end 500.
     */
    private void UpdateStartEndDate(MediaInfo info) {
        if (mStartDate == 0|| info.getDate() < mStartDate)
            mStartDate = info.getDate();

        if (info.getDate() > mEndDate)
            mEndDate = info.getDate();
    }

    public void removeInfo(int index){
        synchronized(mLock){
            // Destroy runs before removal so the item's resources are released while it is still
            // reachable. An out-of-range index throws from get, and neither step happens.
            mMediaInfo.get(index).Destroy();
            mMediaInfo.remove(index);
        }
    }

    public void rescandata(){
        synchronized(mLock){
            mPath.clear();
            mType.clear();
            mRotate.clear();
            mDate.clear();
            mLatitude.clear();
            mLongitude.clear();
            mStartDate = 0;
            mEndDate = 0;
            for(int i=0; i<mMediaInfo.size(); i++){
                mPath.add(mMediaInfo.get(i).getPath());
                mType.add(mMediaInfo.get(i).getType());
                mRotate.add(mMediaInfo.get(i).getRotate());
                mDate.add(mMediaInfo.get(i).getDate());
                mLatitude.add(mMediaInfo.get(i).getLatitude());
                mLongitude.add(mMediaInfo.get(i).getLongitude());

                UpdateStartEndDate(mMediaInfo.get(i));

                // The first item fixes both dates. Each later item can only widen the range, so
                // the result is the minimum and maximum date over the list.
                if(i == 0) {
                    mStartDate = mMediaInfo.get(i).getDate();
                    mEndDate = mMediaInfo.get(i).getDate();
                } else {
                    if (mStartDate == 0 || mMediaInfo.get(i).getDate() < mStartDate)
                        mStartDate = mMediaInfo.get(i).getDate();

                    if (mMediaInfo.get(i).getDate() > mEndDate)
                        mEndDate = mMediaInfo.get(i).getDate();
                }
            }
        }
    }
    /**
     * Numbers each item by its current position. Run it again after any add or remove, or the ids
     * no longer match the indices.
     */
    public void setCountId(){
        synchronized(mLock){
            for(int i=0; i<mMediaInfo.size(); i++){
                mMediaInfo.get(i).CountId = i;
            }
        }
    }

    // Page ids: 0 theme, 1 slideshow, 2 music, 3 draft, 4 moments, 5 inspiration, 6 my work
    public static FacebookADManager getFacebookADManager(int pageIdentify) {
        FacebookADManager result = null;
        // Any id outside 0..6 falls through the switch and returns null, and no manager is created
        // for it.
        switch(pageIdentify) {
            case 0:
                if(themeFacebookADManager == null)
                    themeFacebookADManager = new FacebookADManager(getAppContext(), pageIdentify);
                result = themeFacebookADManager;
                break;
            case 1:
                if(slideshowFacebookADManager == null)
                    slideshowFacebookADManager = new FacebookADManager(getAppContext(), pageIdentify);
                result = slideshowFacebookADManager;
                break;
            case 2:
                if(musicFacebookADManager == null)
                    musicFacebookADManager = new FacebookADManager(getAppContext(), pageIdentify);
                result = musicFacebookADManager;
                break;
            case 3:
                if(draftFacebookADManager == null)
                    draftFacebookADManager = new FacebookADManager(getAppContext(), pageIdentify);
                result = draftFacebookADManager;
                break;
            case 4:
                if(momentsFacebookADManager == null)
                    momentsFacebookADManager = new FacebookADManager(getAppContext(), pageIdentify);
                result = momentsFacebookADManager;
                break;
            case 5:
                if(inspirationFacebookADManager == null)
                    inspirationFacebookADManager = new FacebookADManager(getAppContext(), pageIdentify);
                result = inspirationFacebookADManager;
                break;
            case 6:
                if(myworkFacebookADManager == null)
                    myworkFacebookADManager = new FacebookADManager(getAppContext(), pageIdentify);
                result = myworkFacebookADManager;
                break;
        }
        return result;
    }
    /**
     * Both getters return the live lists filled by rescandata, not copies.
     */
    public ArrayList<String> getPath() {
        return mPath;
    }
    public ArrayList<Integer> getRotate() {
        return mRotate;
    }

    private AnalyticsObserver mObserver;
    /**
     * It is registered only in the branch of onCreate that reads the system setting. On each
     * change it re-reads that setting and updates the tracker flag.
     */
    public static class AnalyticsObserver extends ContentObserver {
        private Context mContext;

        public AnalyticsObserver(Handler h, Context context) {
            super(h);
            mContext = context;
        }

        @Override
        public void onChange (boolean selfChange) {
            boolean isEnable = AnalyticsSettings.getEnableAsusAnalytics(mContext);
            Log.d("MicroFilm", "onChange - AsusAnalytics : " + isEnable);
            AsusTracker.isEnable = isEnable;
        }
    };
    public static void debugLog (char type, String tag_head, String tag_mig, String msg, Throwable thd) {
    }
    /**
     * The gate applies only when both geo checks are true; otherwise the method returns true
     * without a checker. While the checker reports no result, it is set up for the calling
     * activity, the dialog is shown, and false tells the caller not to go ahead yet.
     */
    public static boolean checkCTANetworkPermission(Activity activity, int mCTACheckerType){
        boolean returnValue=true;
        if((GeoInfo.isCNSku()==true) && (GeoInfo.isCTA()==true)){
            if(mchecker==null)
                mchecker=new CTAChecker();

            if(mchecker.getCTAResult()==false){
                mchecker.setType(activity,mCTACheckerType);
                mchecker.showCTADialog();
                returnValue=false;
            }
        }

        return returnValue;
    }
    /**
     * Same gate as the two-argument version, with an extra content type passed to the checker
     * before the dialog is shown.
     */
    public static boolean checkCTANetworkPermission(Activity activity, int mCTACheckerType,String mContentUtilsType){
        boolean returnValue=true;
        if((GeoInfo.isCNSku()==true) && (GeoInfo.isCTA()==true)){
            if(mchecker==null)
                mchecker=new CTAChecker();

            if(mchecker.getCTAResult()==false){
                mchecker.setType(activity,mCTACheckerType,mContentUtilsType);
                mchecker.showCTADialog();
                returnValue=false;
            }
        }

        return returnValue;
    }

    /**
     * Synchronized on the Application, so concurrent first calls still create one pool. The pool
     * is built once with (1, 1) and the given name.
     */
    public synchronized ThreadPool getLocationThreadPool() {
        if (mLocationThreadPool == null) {
            mLocationThreadPool = new ThreadPool(1, 1, "Event-Location-"+"pool");
        }
        return mLocationThreadPool;
    }
    /**
     * Same lazy, synchronized pattern as the location pool, built with (4, 8).
     */
    public synchronized ThreadPool getBitmapThreadPool() {
        if (mBitmapThreadPool == null) {
            mBitmapThreadPool = new ThreadPool(4, 8, "Event-Bitmap-"+"pool");
        }
        return mBitmapThreadPool;
    }

    @Override
    public void onTerminate(){
        super.onTerminate();
    }
    /**
     * Application has no onDestroy callback, so this runs only when code calls it directly. It
     * clears the parallel lists, destroys every media item before clearing the list, and drops the
     * shared checker so the next check builds a new one.
     */
    public void onDestroy(){
        synchronized(mLock){
            mPath.clear();
            mType.clear();
            mRotate.clear();
            mDate.clear();
            mLatitude.clear();
            mLongitude.clear();
            for (int i = 0; i < mMediaInfo.size(); ++i){
                MediaInfo mInfo = (MediaInfo) mMediaInfo.get(i);
                mInfo.Destroy();
            }
            mMediaInfo.clear();
            if(mchecker!=null){
                mchecker.destroy();
                mchecker=null;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
    /**
     * Sends an implicit broadcast carrying the current time in milliseconds. The method does not
     * check whether any receiver handles it.
     */
    public void setMonthlyNotifyDate(){
        Calendar calendar = Calendar.getInstance();
        Intent broadcastI = new Intent();
        broadcastI.putExtra("current_time", calendar.getTimeInMillis());
        broadcastI.setAction("com.teltario.miniservice.monthlyupdate");
        getAppContext().sendBroadcast(broadcastI);
    }

    /**
     * While there is no result, a stored temporary permission is used up once: it is reset and
     * true is returned. Without one, the dialog is shown only when neither the checkbox nor the
     * permission is set. If either is set, true is returned without a dialog.
     */
    public static boolean checkCTANetworkPermissionForPushNotification(Activity activity, int mCTACheckerType){
        boolean returnValue=true;
        if((GeoInfo.isCNSku()==true) && (GeoInfo.isCTA()==true)){
            if(mchecker==null)
                mchecker=new CTAChecker();

            if(mchecker.getCTAResult()==false){
                if(mchecker.getCTATempPermission(activity) == true){
                    mchecker.resetCTATempPermission(activity);
                }else if(mchecker.getCTACheckbox(activity) == false
                        && mchecker.getCTAPermission(activity) == false ){

                    mchecker.setType(activity,mCTACheckerType);
                    mchecker.showCTADialogForPushNotification();
                    returnValue=false;
                }
            }
        }

        return returnValue;
    }

    public static void fixInputMethodManagerLeak(Context destContext) {
        if (destContext == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // These are private fields of InputMethodManager that are read by reflection. On a
        // platform version where a field does not exist, the lookup throws. The catch below prints
        // the error and the loop moves on to the next name.
        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Field f = null;
        Object obj_get = null;
        for (int i = 0; i < arr.length; i ++) {
            String param = arr[i];
            try{
                f = imm.getClass().getDeclaredField(param);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                obj_get = f.get(imm);
                if (obj_get != null && obj_get instanceof View) {
                    View v_get = (View) obj_get;
                    // A view of destContext is released by setting the field to null. The first
                    // view that belongs to any other context ends the loop, so later names are not
                    // checked. A null or non-View field is simply skipped.
                    if (v_get.getContext() == destContext) {
                        f.set(imm, null);
                    } else {
                        break;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
