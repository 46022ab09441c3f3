/*
 * Loads remote settings from a Google Tag Manager container and exposes them through getters for
 * ad placement, ad suppliers, banner hiding, screen timing and YouTube playlist data.
 * loadGTMConfig either reads the already loaded static ContainerHolder at once or queues the
 * listener and starts one asynchronous load through createTagManager. The load callback parses
 * every key into this object's fields, then notifies and clears every queued listener. Each key is
 * parsed in its own try block, so a missing or malformed key leaves only that field at its default
 * or previously loaded value. The holder, the listener queue and the isFirstIn flag are static and
 * shared by all instances, while parsed values live in each instance's own fields.
 */
package com.teltario.microfilm.contentmanager.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.youtube.data.YouTubeConstants;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Several instances can exist, but they share the static holder, the listener queue and isFirstIn,
 * so at most one container load is started per process at a time.
 */
public class GTMConfig {

    /**
     * With the Activity constructor this is the application context, so the TagManager instance
     * and the preference lookup in createTagManager do not keep that Activity alive.
     */
    private Context mContext;
    /**
     * Set in the load callback and kept for the rest of the process once a load succeeds. While it
     * is null, loadGTMConfig queues its listener instead of reading values.
     */
    private static ContainerHolder mContainerHolder = null;
    /**
     * Chosen in createTagManager from the test flag file, and also used in the failure log
     * message.
     */
    private String mContainerId;

    /**
     * Only whether this path exists on external storage is checked; its content is never read.
     */
    private String FlagTestGTM = Environment.getExternalStorageDirectory().getAbsolutePath() + "/A5U5TestGTM";

    /**
     * Both limits keep the default of 4 until the matching container value parses as an int.
     */
    private int mFBADMaxReqNum = 4;
    private int mGoogleADMaxReqNum = 4;

    /**
     * Stays 0 unless ad_main_state parses as an int.
     */
    private int mADMainState = 0;

    /**
     * True means no load is running and none has succeeded. loadGTMConfig clears it before calling
     * createTagManager, and the skip, failure and exception paths set it back so a later call
     * starts a new load.
     */
    static boolean isFirstIn = true;
    /**
     * Holds listeners waiting for the first load. The load callback calls each one and then clears
     * the list, so a listener is called at most once from here.
     */
    private static ArrayList<UpdateGTMConfigListener> mUpdateGTMConfigListenerList = new ArrayList<UpdateGTMConfigListener>();

    // 要挖廣告的國家清單
    private String[] mCountryList = {""};

    // 按照國家設定廣告比例, format: 代號=比例, 代號=比例, ...
    private HashMap<String, Float> mCountryADRatio = new HashMap<>();

    // 記錄 所有的寶藏箱相關設定
    private int mTreasureBoxState = 2;
    /**
     * Like mTreasureBoxState, this is replaced only when its container value parses as an int.
     */
    private int mMyDraftState = 2;
    /**
     * Becomes 101 for a supplier value of f and 102 for g, case-insensitive; any other text keeps
     * the current code.
     */
    private int mTreasureBoxADSupplier = 101; // 101: F, 102: G
    private int mMyDraftADdSupplier = 101; // 101: F, 102: G
    /**
     * These three values feed getADPositions; getADPositionsArray shows how a count, a start and
     * an interval become list positions.
     */
    private int mADCount = 2;
    private int mADStartPos = 2;
    private int mADRowInterval = 2;

    // 記錄 Inspiration 的相關設定
    private int mInspirationState = 2;
    /**
     * Filled from inspiration_ad_supplier by the same f to 101, g to 102 rule.
     */
    private int mInspirationADSupplier = 102; // 101: F, 102: G
    /**
     * Count, start and interval that getInspirationADPositions turns into positions.
     */
    private int mInspirationADCount = 2;
    private int mInspirationADStartPos = 2;
    private int mInspirationADInterval = 2;

    // 記錄 Moment 的相關設定
    private int mMomentState = 2;
    /**
     * Filled from moment_ad_supplier by the same f to 101, g to 102 rule.
     */
    private int mMomentADSupplier = 102; // 101: F, 102: G
    private int mMomentADCount = 2;
    private int mMomentADStartPos = 2;
    private int mMomentADInterval = 2;

    // 畫面停留相關訊息 - 最短停留時間(秒)、最短離開時間(秒)
    private int mScreenCounterMinStaySec = 2;
    /**
     * Both second values come from screen_counter_time; a fractional value is truncated to whole
     * seconds.
     */
    private int mScreenCounterMinLeaveSec = 2;

    // 記錄 我的作品的相關設定
    private int mMyWorkState = 2;
    /**
     * Filled from my_work_ad_supplier by the same f to 101, g to 102 rule.
     */
    private int mMyWorkADSupplier = 102; // 101: F, 102: G
    private int mMyWorkADCount = 2;
    private int mMyWorkADStartPos = 2;
    private int mMyWorkADInterval = 2;

    // 要隱藏的各種 Banner 名稱
    private String mHiddenBannersList = "loading fial";

    // GTM 上的 YouTube Playlists Id
    private HashMap<String, String> mYouTubePlaylistsId = new HashMap<String, String>();

    // GTM 上的 YouTube Playlists Version
    private HashMap<String, String> mYouTubePlaylistsVersion = new HashMap<String, String>();

    // GTM 上的 YouTube Theme Version
    private HashMap<String, String> mYouTubeThemeVersion = new HashMap<String, String>();

    // GTM 上的 YouTube Slideshow Version
    private HashMap<String, String> mYouTubeSlideshowVersion = new HashMap<String, String>();

    // GTM 上的 YouTube Videoshow Version
    private HashMap<String, String> mYouTubeVideoshowVersion = new HashMap<String, String>();

    // 寶藏箱版本
    private int mTreasureStoreVersion;

    /**
     * Only the Activity's application context is kept, not the Activity.
     */
    public GTMConfig(Activity activity) {
        Context context = activity.getApplicationContext();
        mContext = context;
    }

    /**
     * The given context is stored as passed and is later used for TagManager and preferences.
     */
    public GTMConfig(Context context) {
        mContext = context;
    }

    /**
     * When a container is already loaded, the listener gets onUpdateDone within this call after
     * the values are read into this instance. The callback path fills only the instance whose call
     * started the load. Another instance whose listener was queued meanwhile keeps its defaults
     * until it calls this method again once the holder is set.
     */
    public void loadGTMConfig(UpdateGTMConfigListener listener) {

        if (mContainerHolder != null) {
            mContainerHolder.refresh();
            // getContainer is read right after refresh is requested, and every setter runs again
            // against it.
            getContainerContent(mContainerHolder.getContainer());
            listener.onUpdateDone();
        } else {
            // The listener is queued only while no holder exists, so one handled on the branch
            // above is never called again from the load callback.
            mUpdateGTMConfigListenerList.add(listener);
        }
        // isFirstIn and the holder are static, so only one load runs per process however many
        // GTMConfig objects exist. isFirstIn is set to true again when a load fails or is skipped.
        if (isFirstIn) {
            // Cleared before the load starts, so another call arriving before the callback only
            // queues its listener.
            isFirstIn = false;
            createTagManager();
        }
    }

    /**
     * Removes a listener still waiting for the first load so it won't be called. A listener that
     * has already been notified is no longer in the list, because the callback clears it.
     */
    public void removeGTMListener(UpdateGTMConfigListener listener) {
        mUpdateGTMConfigListenerList.remove(listener);
    }

    public int getFBADMaxReqNum() {
        return mFBADMaxReqNum;
    }

    public int getGoogleADMaxReqNum() { return mGoogleADMaxReqNum; }

    public int getADMainState() {
        return mADMainState;
    }

    public String[] getGTMCountryList() {
        return mCountryList;
    }

    public HashMap<String, String> getYouTubePlaylistsId() {
        return mYouTubePlaylistsId;
    }

    public HashMap<String, String> getYouTubePlaylistsVersion() { return mYouTubePlaylistsVersion; }

    public HashMap<String, String> getYouTubeThemeVersion() { return mYouTubeThemeVersion; }

    public HashMap<String, String> getYouTubeSlideshowVersion() { return mYouTubeSlideshowVersion; }

    public HashMap<String, String> getYouTubeVideoshowVersion() { return mYouTubeVideoshowVersion; }

    // 依國家取得廣告比例，找不到時用 default，都沒有則回傳 -1
    public float getGTMCountryADRatio(String deviceCountryCode) {
        // Example with the map {tw=0.5, default=0.2}: "TW" becomes "tw" and gives 0.5, while "JP"
        // has no entry and falls back to 0.2. A null code throws NullPointerException from
        // toLowerCase.
        Float ratio = mCountryADRatio.get(deviceCountryCode.toLowerCase());
        if (ratio == null) {
            ratio = mCountryADRatio.get("default");
            if (ratio == null)
                ratio = -1.0f;
        }
        return ratio;
    }

    public int getTreasureBoxState() {
        return mTreasureBoxState;
    }

    public int getMyDraftState() {
        return mMyDraftState;
    }

    public int getInspirationState() { return mInspirationState; }

    public int getInspirationADSupplier() {
        return mInspirationADSupplier;
    }

    public int getMomentState() {
        return mMomentState;
    }

    public int getMomentADSupplier() {
        return mMomentADSupplier;
    }

    public int getMyWorkState() {
        return mMyWorkState;
    }

    public int getMyWorkADSupplier() {
        return mMyWorkADSupplier;
    }

    public int[] getADPositions() {
        // Positions for the treasure box list use the shared mADCount, mADStartPos and
        // mADRowInterval values.
        return getADPositionsArray(mADCount, mADStartPos, mADRowInterval);
    }

    public int getTreasureStoreVersion() {
        return mTreasureStoreVersion;
    }

    public int[] getInspirationADPositions() {
        return getADPositionsArray(mInspirationADCount, mInspirationADStartPos, mInspirationADInterval);
    }

    public int[] getMomentADPositions() {
        return getADPositionsArray(mMomentADCount, mMomentADStartPos, mMomentADInterval);
    }

    public int getScreenCounterMinStaySec() {
        return mScreenCounterMinStaySec;
    }

    public int getScreenCounterMinLeaveSec() {
        return mScreenCounterMinLeaveSec;
    }

    public int[] getMyWorkADPositions() {
        return getADPositionsArray(mMyWorkADCount, mMyWorkADStartPos, mMyWorkADInterval);
    }

    // 提供給各種廣告 banner 使用，來決定是否要顯示
    public boolean isBannerHide(String bannerName) {
        boolean isHide = true;
        try {
            // The sentinel text means no usable list was loaded, either the default or an empty
            // hidden_banners_list, and then every banner is hidden. Otherwise the test is a
            // substring search over the whole lower-cased list text, so for the list "home,detail"
            // both "Home" and "tail" count as hidden. A null bannerName reaches toLowerCase only
            // when the sentinel test fails, and the resulting exception keeps the result true.
            if (mHiddenBannersList.equalsIgnoreCase("loading fial") || mHiddenBannersList.contains(bannerName.toLowerCase()))
                isHide = true;
            else
                isHide = false;
        } catch (NullPointerException e) {
            // 無法判斷時維持隱藏
        }
        return isHide;
    }

    private void createTagManager() {
        // When the flag file exists, the test container id is loaded instead of the normal one.
        File testGTM = new File(FlagTestGTM);
        if (testGTM.exists()) {
            mContainerId = "GTM-TEST_CONTAINER_ID";
        } else {
            mContainerId = "GTM-CONTAINER_ID";
        }
        //Customize for CN Sku
        if (GeoInfo.isCNSku() && GeoInfo.isCTA()) {
            // Only when both GeoInfo.isCNSku() and GeoInfo.isCTA() are true does the stored
            // CTA-Permission flag gate the load. If reading preferences throws, the exception is
            // only logged and the load goes ahead.
            boolean isCTAPermission = false;
            try {
                SharedPreferences CTASharedPrefs = mContext.getSharedPreferences("CTA-shareprefs", Context.MODE_PRIVATE);
                isCTAPermission = CTASharedPrefs.getBoolean("CTA-Permission", false);

                // Without the stored permission no container is loaded. Listeners already queued
                // stay queued, and isFirstIn is reset so a later call can start the load once
                // permission is granted.
                if (isCTAPermission == false) {
                    isFirstIn = true;
                    return;
                }
            } catch(Exception e) {
                Log.e("GTMConfig", "Exception: ", e);
            }
        }
        // 建立 google tag manager 物件
        TagManager tagManager = TagManager.getInstance(mContext);
        // 開啟詳細的記錄訊息
        tagManager.setVerboseLoggingEnabled(true);
        // -1 is passed as the default container resource id. The 2000 ms given to
        // setResultCallback limits how long the callback waits for the result.
        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault(mContainerId, -1);
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                try {
                    // Stored before the status check. The failure branch and the
                    // NullPointerException handler both set it back to null, so it remains set
                    // only when a load succeeds.
                    mContainerHolder = containerHolder;
                    if (!containerHolder.getStatus().isSuccess()) {
                        Log.e("GTMConfig", "failure loading container: " + mContainerId);
                        // Every queued listener gets onUpdateFail. Then the queue is emptied and
                        // isFirstIn is reset, so the next loadGTMConfig starts a fresh load.
                        for (int i = 0; i < mUpdateGTMConfigListenerList.size(); i++) {
                            mUpdateGTMConfigListenerList.get(i).onUpdateFail();
                        }
                        mUpdateGTMConfigListenerList.clear();
                        mContainerHolder = null;
                        isFirstIn = true;
                    } else {
                        Container container = containerHolder.getContainer();
                        // The fields of the instance that called createTagManager are filled
                        // before any listener hears that the update is done.
                        getContainerContent(container);
                        for (int i = 0; i < mUpdateGTMConfigListenerList.size(); i++) {
                            mUpdateGTMConfigListenerList.get(i).onUpdateDone();
                        }
                        mUpdateGTMConfigListenerList.clear();
                    }
                } catch (NullPointerException e) {
                    // Handled like a failed load: the holder is dropped, a retry is allowed, and
                    // the listeners still queued get onUpdateFail.
                    e.printStackTrace();
                    mContainerHolder = null;
                    isFirstIn = true;
                    for (int i = 0; i < mUpdateGTMConfigListenerList.size(); i++) {
                        mUpdateGTMConfigListenerList.get(i).onUpdateFail();
                    }
                    mUpdateGTMConfigListenerList.clear();
                }
            }
        }, 2000, TimeUnit.MILLISECONDS);
    }

    // 載入 GTM 上的各種東西
    private void getContainerContent(Container container) {
        // The setters run one after another on the same container. Each catches its own
        // exceptions, so one missing or malformed key never stops the others from loading.
        setADMaxReqNumFromGTM(container);
        setADMainStateFromGTM(container);
        setCountryListFromGTM(container);
        setCountryADRatioFromGTM(container);
        setTreasureBoxAndMyDrafStateFromGTM(container);
        setInspirationStateFromGTM(container);
        setMomentStateFromGTM(container);
        setMyWorkStateFromGTM(container);
        setHiddenBannersListFromGTM(container);
        setScreenCounterTimeFromGTM(container);
        setYoutubePlaylistsIdFromGTM(container);
        setYoutubePlaylistsVersionFromGTM(container);
        // Unlike the other setters, this one writes into YouTubeConstants rather than into a field
        // of this object.
        setYoutubeFormalPlaylistIdFromGTM(container);

        String showGTMConfig = "country list = {";
        boolean isFirst = true;
        for (String str : mCountryList) {
            if (isFirst) {
                isFirst = false;
                showGTMConfig += str;
            } else {
                showGTMConfig += (", " + str);
            }
        }

        showGTMConfig += "}, AD Main state = " + mADMainState + ", " +
                "FB AD Max Req Num = " + mFBADMaxReqNum + ", " +
                "Google AD Max Req Num = " + mGoogleADMaxReqNum + ", " +
                "TreasureBox state = " + mTreasureBoxState + ", " +
                "TreasureBox AD Supplier = " + (mTreasureBoxADSupplier == 102 ? "G/g" : "F/g") + ", " +
                "MyDraft state = " + mMyDraftState + ", " +
                "MyDraft AD Supplier = " + (mMyDraftADdSupplier == 102 ? "G/g" : "F/g") + ", " +
                "ADCount = " + mADCount + ", " +
                "ADStartPos = " + mADStartPos + ", " +
                "ADRowInterval = " + mADRowInterval + ", " +
                "Inspiration State = " + mInspirationState + ", " +
                "Inspiration AD Supplier = " + (mInspirationADSupplier == 102 ? "G/g" : "F/g") + ", " +
                "Inspiration AD Count = " + mInspirationADCount + ", " +
                "Inspiration AD StartPos = " + mInspirationADStartPos + ", " +
                "Inspiration AD Interval = " + mInspirationADInterval + ", " +
                "Moment State = " + mMomentState + ", " +
                "Moment AD Supplier = " + (mMomentADSupplier == 102 ? "G/g" : "F/g") + ", " +
                "Moment AD Count = " + mMomentADCount + ", " +
                "Moment AD StartPos = " + mMomentADStartPos + ", " +
                "Moment AD Interval = " + mMomentADInterval + ", " +
                "Minimum Stay sec = " + mScreenCounterMinStaySec + ", " +
                "Minimum Leave sec = " + mScreenCounterMinLeaveSec + ", " +
                "mHiddenBannersList = " + mHiddenBannersList + ", " +
                "My Work State = " + mMyWorkState + ", " +
                "My Work AD Supplier = " + (mMyWorkADSupplier == 102 ? "G/g" : "F/g") + ", " +
                "My Work AD Count = " + mMyWorkADCount + ", " +
                "My Work AD StartPos = " + mMyWorkADStartPos + ", " +
                "My Work AD Interval = " + mMyWorkADInterval + ", " +
                "mHiddenBannersList = " + mHiddenBannersList;
    }

    /**
     * The first position is the start, and each next one is interval + 1 further on, so the
     * interval is the number of items between two ads. Example: count 3, start 2, interval 2 gives
     * {2, 5, 8}. A count of 0 gives an empty array, and a negative count throws
     * NegativeArraySizeException.
     */
    private int[] getADPositionsArray(int adCount, int adStartPosition, int adInterval) {
        int[] adPositionsArray = new int[adCount];
        for (int i = 0; i < adCount; i++) {
            adPositionsArray[i] = (adInterval + 1) * i + adStartPosition;
        }
        return adPositionsArray;
    }

    // 從 GTM 取得 FB and Google 廣告 最大的請求數量
    private void setADMaxReqNumFromGTM(Container container) {
        // parseInt throws on a null or non-numeric value, and the catch keeps the previous number.
        // The two keys are handled independently, so one can update while the other fails.
        try {
            String maxADReqNum = container.getString("fb_ad_max_req_num");
            mFBADMaxReqNum = Integer.parseInt(maxADReqNum);
        } catch (Exception e) {
            Log.e("GTMConfig", "GTM FBADMaxReqNum load error: " + e);
        }

        try {
            String maxADReqNum = container.getString("google_ad_max_req_num");
            mGoogleADMaxReqNum = Integer.parseInt(maxADReqNum);
        } catch (Exception e) {
            Log.e("GTMConfig", "GTM GoogleADMaxReqNum load error: " + e);
        }
    }

    // 從 GTM 取得廣告的狀態
    private void setADMainStateFromGTM(Container container) {
        try {
            String adMainState = container.getString("ad_main_state");
            // A missing or non-numeric ad_main_state keeps the previous value.
            mADMainState = Integer.parseInt(adMainState);
        } catch (Exception e) {
            Log.e("GTMConfig", "GTM ADMainState load error: " + e);
        }
    }

    // 從 GTM 取得要挖廣告的國家清單
    private void setCountryListFromGTM(Container container) {
        try {
            String countryString = container.getString("ad_country_list");
            // The text is split on commas without trimming, so "tw, us" yields "tw" and " us". An
            // empty value yields one empty element, and a null value throws before the assignment
            // and keeps the previous list.
            mCountryList = countryString.split(",");
            for (String str : mCountryList) {
                Log.i("GTMConfig", "country = " + str);
            }

        } catch (Exception e) {
            Log.e("GTMConfig", "GTM Country load error: " + e);
        }
    }

    // 抓出 GTM 上按國家設定的廣告比例
    private void setCountryADRatioFromGTM(Container container) {
        try {
            String countryADRatio = container.getString("ad_country_ratio");
            // Expected form: "{tw=0.5, default=0.2}". Braces are removed, entries are split on
            // commas, each key is trimmed and lower-cased, and each value is parsed as a float.
            // The map is never cleared, so keys from an earlier load remain unless overwritten. An
            // entry without "=" or with a non-numeric value throws and ends the loop, while
            // entries parsed before it stay.
            if(!countryADRatio.equals("")) {
                String[] ratioArray = countryADRatio.replace("{", "").replace("}", "").split(",");
                for (String ratio : ratioArray) {
                    mCountryADRatio.put(ratio.split("=")[0].trim().toLowerCase(), Float.parseFloat(ratio.split("=")[1].trim()));
                }
            }
        } catch (Exception e) {
            Log.e("GTMConfig", "GTM CountryADRatio load error: " + e);
        }
    }

    // 從 GTM 取得 TreasureBox and MyDraft 的狀態與廣告設定
    private void setTreasureBoxAndMyDrafStateFromGTM(Container container) {
        try{
            String gtmVariable = container.getString("treasure_box");
            mTreasureBoxState = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM TreasureBoxState load error: " + e);
        }
        try{
            String gtmVariable = container.getString("my_draft");
            mMyDraftState = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MyDraftState load error: " + e);
        }
        try{
            String gtmVariable = container.getString("treasure_box_ad_supplier");
            // A case-insensitive "f" gives 101 and "g" gives 102; any other text leaves the
            // current code unchanged.
            if(gtmVariable.equalsIgnoreCase("f")) {
                mTreasureBoxADSupplier = 101;
            } else if(gtmVariable.equalsIgnoreCase("g")) {
                mTreasureBoxADSupplier = 102;
            }
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM TreasureBoxADSupplier load error: " + e);
        }
        try{
            String gtmVariable = container.getString("my_draft_ad_supplier");
            if(gtmVariable.equalsIgnoreCase("f")) {
                mMyDraftADdSupplier = 101;
            } else if(gtmVariable.equalsIgnoreCase("g")) {
                mMyDraftADdSupplier = 102;
            }
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MyDraftADdSupplier load error: " + e);
        }
        try{
            String gtmVariable = container.getString("ad_count");
            mADCount = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM ADCount load error: " + e);
        }
        try{
            String gtmVariable = container.getString("ad_start_position");
            mADStartPos = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM ADStartPos load error: " + e);
        }
        try{
            String gtmVariable = container.getString("ad_row_interval");
            mADRowInterval = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM ADRowInterval load error: " + e);
        }
        try{
            String gtmVariable = container.getString("treasure_box_version");
            // mTreasureStoreVersion has no initializer, so it reads 0 until this key parses.
            mTreasureStoreVersion = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM treasure_box_version load error: " + e);
        }
    }

    // 從 GTM 取得 Inspiration 的狀態
    private void setInspirationStateFromGTM(Container container) {
        // Each Inspiration key is read in its own try block, so a bad value affects only that one
        // field.
        try{
            String gtmVariable = container.getString("inspiration_ad_state");
            mInspirationState = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM InspirationState load error: " + e);
        }
        try{
            String gtmVariable = container.getString("inspiration_ad_supplier");
            if(gtmVariable.equalsIgnoreCase("f")) {
                mInspirationADSupplier = 101;
            } else if(gtmVariable.equalsIgnoreCase("g")) {
                mInspirationADSupplier = 102;
            }
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM InspirationADSupplier load error: " + e);
        }
        try{
            String gtmVariable = container.getString("inspiration_ad_count");
            mInspirationADCount = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM InspirationADCount load error: " + e);
        }
        try{
            String gtmVariable = container.getString("inspiration_ad_start_position");
            mInspirationADStartPos = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM InspirationADStartPosition load error: " + e);
        }
        try{
            String gtmVariable = container.getString("inspiration_ad_interval");
            mInspirationADInterval = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM InspirationADInterval load error: " + e);
        }
    }

    // 從 GTM 取得 Moment 的狀態
    private void setMomentStateFromGTM(Container container) {
        // The Moment keys follow the same pattern as Inspiration: each has its own try block, and
        // supplier codes use the f and g rule.
        try{
            String gtmVariable = container.getString("moment_ad_state");
            mMomentState = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MomentState load error: " + e);
        }
        try{
            String gtmVariable = container.getString("moment_ad_supplier");
            if(gtmVariable.equalsIgnoreCase("f")) {
                mMomentADSupplier = 101;
            } else if(gtmVariable.equalsIgnoreCase("g")) {
                mMomentADSupplier = 102;
            }
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MomentADSupplier load error: " + e);
        }
        try{
            String gtmVariable = container.getString("moment_ad_count");
            mMomentADCount = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MomentADCount load error: " + e);
        }
        try{
            String gtmVariable = container.getString("moment_ad_start_position");
            mMomentADStartPos = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MomentADStartPosition load error: " + e);
        }
        try{
            String gtmVariable = container.getString("moment_ad_interval");
            mMomentADInterval = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MomentADInterval load error: " + e);
        }
    }

    // 從 GTM 取得 My Work 的狀態
    private void setMyWorkStateFromGTM(Container container) {
        // The My Work keys follow the same pattern: a failed key keeps that field's previous
        // value.
        try{
            String gtmVariable = container.getString("my_work_ad_state");
            mMyWorkState = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MyWorkState load error: " + e);
        }
        try{
            String gtmVariable = container.getString("my_work_ad_supplier");
            if(gtmVariable.equalsIgnoreCase("f")) {
                mMyWorkADSupplier = 101;
            } else if(gtmVariable.equalsIgnoreCase("g")) {
                mMyWorkADSupplier = 102;
            }
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MyWorkADSupplier load error: " + e);
        }
        try{
            String gtmVariable = container.getString("my_work_ad_count");
            mMyWorkADCount = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MyWorkADCount load error: " + e);
        }
        try{
            String gtmVariable = container.getString("my_work_ad_start_position");
            mMyWorkADStartPos = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MyWorkADStartPosition load error: " + e);
        }
        try{
            String gtmVariable = container.getString("my_work_ad_interval");
            mMyWorkADInterval = Integer.parseInt(gtmVariable);
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM MyWorkADInterval load error: " + e);
        }
    }

    // 從 GTM 取得隱藏 Banners
    private void setHiddenBannersListFromGTM(Container container) {
        try{
            // The list is stored lower-cased to match the lower-cased names tested in
            // isBannerHide. A null value throws from toLowerCase and keeps the previous list.
            mHiddenBannersList = container.getString("hidden_banners_list").toLowerCase();
            if(mHiddenBannersList.equals("")) {
                // An empty list is turned into the sentinel, so isBannerHide then hides every
                // banner.
                mHiddenBannersList = "loading fial";
            }
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM HiddenBannersList load error: " + e);
        }
    }

    // 從 GTM 取得停留設定
    private void setScreenCounterTimeFromGTM(Container container) {
        try{
            String screenCounterSetting = container.getString("screen_counter_time");
            if(!screenCounterSetting.equals("")) {
                // Example: "{minimum_stay_sec=3.5, minimum_leave_sec=10}" sets 3 and 10. Names
                // match case-insensitively and other names are skipped. A recognised name without
                // "=" throws and ends the loop.
                String[] settingArray = screenCounterSetting.replace("{", "").replace("}", "").split(",");
                for (String setting : settingArray) {
                    if (setting.split("=")[0].trim().equalsIgnoreCase("minimum_stay_sec")) {
                        mScreenCounterMinStaySec = (int)Float.parseFloat(setting.split("=")[1].trim());
                    } else if (setting.split("=")[0].trim().equalsIgnoreCase("minimum_leave_sec")) {
                        mScreenCounterMinLeaveSec = (int)Float.parseFloat(setting.split("=")[1].trim());
                    }
                }
            }
        } catch(Exception e) {
            Log.e("GTMConfig", "GTM ScreenCounterTime load error: " + e);
        }
    }

    // 從 GTM 取得我們所需的 YouTube Playlists Id
    private void setYoutubePlaylistsIdFromGTM(Container container) {
        try{
            String gtmYouTubePlaylistsId = container.getString("youtube_playlists_id");
            if(!gtmYouTubePlaylistsId.equals("")) {
                String[] gtmYouTubePlaylistsArray = gtmYouTubePlaylistsId.replace("{", "").replace("}", "").split(",");
                for (String youTubePlaylist : gtmYouTubePlaylistsArray) {
                    // Only one leading space is removed from the key, while the value is fully
                    // trimmed; "{a=x, b=y}" gives keys "a" and "b". The map is never cleared, so
                    // entries from an earlier load remain.
                    String key = youTubePlaylist.split("=")[0];
                    if(key.startsWith(" "))
                        key = key.substring(1, key.length());
                    mYouTubePlaylistsId.put(key, youTubePlaylist.split("=")[1].trim() );
                }
            }
        } catch (Exception e) {
            Log.d("GTMConfig", "GTM YouTube playlists id load error: " + e.toString());
        }
    }

    // 從 GTM 取得我們所需的 YouTube Playlists Version
    private void setYoutubePlaylistsVersionFromGTM(Container container) {
        try{
            String gtmYouTubePlaylistsVersion = container.getString("youtube_playlists_version");
            if(!gtmYouTubePlaylistsVersion.equals("")) {
                String[] gtmYouTubePlaylistsArray = gtmYouTubePlaylistsVersion.replace("{", "").replace("}", "").split(",");
                for (String youTubePlaylist : gtmYouTubePlaylistsArray) {
                    // Here the key is not trimmed, so "{a=1, b=2}" stores the keys "a" and " b",
                    // the second with a leading space, while values are trimmed.
                    mYouTubePlaylistsVersion.put(youTubePlaylist.split("=")[0], youTubePlaylist.split("=")[1].trim() );
                }
            }
        } catch (Exception e) {
            Log.d("GTMConfig", "GTM YouTube playlists version load error: " + e.toString());
        }
    }

    // 從 GTM 取得我們內部帳號官方正式 YouTube Playlist Id
    private void setYoutubeFormalPlaylistIdFromGTM(Container container) {
        try{
            String gtmYouTubeFormalPlaylistId = container.getString("youtube_formal_playlist_id");
            // A null or empty value leaves the current YouTubeConstants setting as it is.
            if(gtmYouTubeFormalPlaylistId != null && !gtmYouTubeFormalPlaylistId.isEmpty()) {
                YouTubeConstants.setOfficialAccountFormalPlaylistId(gtmYouTubeFormalPlaylistId);
            }
        } catch (Exception e) {
            Log.d("GTMConfig", "GTM YouTube formal playlist id load error: " + e.toString());
        }
    }

    // GTM 載入後的事件回報
    public interface UpdateGTMConfigListener {
        /**
         * Called once after the container values have been read, either directly from
         * loadGTMConfig or from the load callback.
         */
        void onUpdateDone();

        /**
         * Called from the load callback for each queued listener when the load fails or throws
         * NullPointerException. A listener passed to loadGTMConfig while a container is already
         * loaded never gets this call.
         */
        void onUpdateFail();
    }
}
