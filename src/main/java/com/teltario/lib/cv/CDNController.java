/*
 * Keeps a content catalogue for one set type current, and builds item, banner and category lists
 * for callers. updateList downloads the index JSON, and on success updateListWithNewIndex picks
 * one path: it downloads new or changed sets, or else sets missing locale data, or else returns
 * the cached list at once. Every path ends in getCacheContentList, which merges the parsed data
 * sets into one Bundle. It then drops items that don't fit the app version code or
 * mCurrentCountry, which updateList and getCacheList store before any list is built. Thumbnail,
 * banner and content downloads go to the shared Downloader, and their results come back through
 * callbacks.
 */
package com.teltario.lib.cv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.download.DownloadCallback;
import com.teltario.lib.cv.download.Downloader;
import com.teltario.lib.cv.minizip.UnzipHanlder;
import com.teltario.lib.cv.parse.ContentParser;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentDataSet;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.parse.model.ContentSetIndex;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class CDNController {

    final private static String TAG = CDNController.class.getSimpleName();

    /**
     * Context for package lookups, cache paths and each DownloadCallback built here.
     */
    private final Context mContext;
    /**
     * Downloader and ContentParser come from static get factories with the same dispatcher; every
     * network and parse step in this class goes through them.
     */
    private final Downloader mDownloader;
    private final ContentParser mParser;

    /**
     * Country used by filterAPPVersionAndCountry; updateList and getCacheList overwrite it before
     * a list is built.
     */
    private String mCurrentCountry = "";
    // Regions where the loaded sets are on sale
    private ArrayList<String> mOnsaleCountrys = new ArrayList<>();

    /**
     * Fields are final, so one controller keeps the same downloader and parser until deinit
     * releases them.
     */
    public CDNController(Context context, ContentVendor.ServerDispatcher serverDispatcher) {
        mContext = context;
        mDownloader = Downloader.get(context, serverDispatcher);
        mParser = ContentParser.get(context, serverDispatcher);
    }

    public void cancelContentDownload(ContentDataItem contentItem) {
        mDownloader.cancelContentDownload(contentItem);
    }

    /**
     * Builds the list Bundle for one set type from the data sets the parser holds locally. It
     * makes no network call.
     */
    private Bundle getCacheContentList(final String processSetType) {
        Bundle result = new Bundle();
        ArrayList<String> setVersions = new ArrayList<String>();
        ArrayList<ContentDataItem> items = new ArrayList<>();
        ArrayList categories = new ArrayList<>();
        ArrayList<ContentDataBanner> banners = new ArrayList<>();
        // The lists are put into the Bundle before they are filled. Bundle keeps the list
        // references, so the additions and filtering below show up in the returned result.
        result.putStringArrayList("KEY_SETS_VERSION", setVersions);
        result.putParcelableArrayList("KEY_ITEMS_DATA", items);
        result.putParcelableArrayList("KEY_BANNERS_DATA", banners);
        result.putParcelableArrayList("KEY_CATEGORIES_DATA", categories);
        // An empty type, or a type with no data sets, returns the Bundle with all four lists empty
        // rather than null.
        if(TextUtils.isEmpty(processSetType)) {
            LogUtils.e(TAG, "process set type is null or empty.");
            return result;
        }

        ArrayList<ContentDataSet> dataSets = mParser.getDataSets(processSetType);
        if(dataSets == null || dataSets.size() < 1) {
            LogUtils.e(TAG, "process set is null or empty.");
            return result;
        }

        // Sets are merged in parser order. The loop stops at the first null or item-less set, so
        // any sets after it are left out of the result.
        for (ContentDataSet set : dataSets) {
            if (set != null && set.getItems() != null && !set.getItems().isEmpty()) {
                setVersions.add(set.getVersion());
                if (set.getItems() != null) {
                    items.addAll(set.getItems());
                } else {
                    LogUtils.e(TAG, "The data set get empty items.");
                }
                if (set.getCategories() != null) {
                    categories.addAll(set.getCategories());
                }
                if (set.getBanners() != null) {
                    banners.addAll(set.getBanners());
                }
                // Each region is added once, so mOnsaleCountrys holds the union over every list
                // built until deinit clears it.
                ArrayList<String> onsaleRegions = set.getOnsaleRegions();
                for(String country : onsaleRegions) {
                    if(!mOnsaleCountrys.contains(country)) {
                        mOnsaleCountrys.add(country);
                    }
                }
            } else {
                LogUtils.e(TAG, "DataSet is null or empty, id=" + set.getID());
                break;
            }
        }
        // Only items are filtered. Categories and banners stay as merged, whatever the country or
        // app version.
        filterAPPVersionAndCountry(items);
        return result;
    }

    /**
     * Picks one path for a freshly loaded index. A null index reports error code 12. Sets that are
     * new or have a changed version come first, then sets missing locale data, and only when
     * neither applies is the cached list returned directly.
     */
    public void updateListWithNewIndex(ContentSetIndex index, final String processSetType, final String country, final CVComponentManager.CVInnerCallback callback,final boolean isNeedProcessPurchased){
        if (index == null) {
            final Bundle errorMsg = new Bundle();
            errorMsg.putInt("KEY_ERROR_CODE", 12);
            callback.onErrorOfList(processSetType, errorMsg);
        } else {
            ArrayList<ContentSet> sets2Downloads = checkNeedUpdateSet(index, processSetType);
            if (!sets2Downloads.isEmpty()) {
                downloadDataSets(processSetType, sets2Downloads, country, callback, isNeedProcessPurchased);
            } else {
                // Locale repair runs only on a pass where no set needed a full download. A set
                // both outdated and missing locale is handled by the full download.
                ArrayList<ContentSet> sets2DownloadsLocale = checkLostLocaleSet(index, processSetType);
                if (!sets2DownloadsLocale.isEmpty()) {
                    downloadDataLocaleSets(processSetType, sets2DownloadsLocale, country, callback, isNeedProcessPurchased);
                } else {
                    // The final true marks a list produced after an index check. getCacheList
                    // passes false for a plain cache read.
                    Bundle finalResult = getCacheContentList(processSetType);
                    if (isNeedProcessPurchased) {
                        callback.proccessPurchaseAndIAB(processSetType, finalResult, true);
                    } else {
                        callback.returnList(processSetType, finalResult, true);
                    }
                }
            }
        }
    }

    /**
     * The country is stored before the index request, so the filtering that runs after the
     * asynchronous download uses it.
     */
    public void updateList(
            final String processSetType,
            final String country,
            final CVComponentManager.CVInnerCallback callback,
            final boolean isNeedProcessPurchased) {
        mCurrentCountry = country;

        DownloadCallback.DownloadListener downloadCallback = new DownloadCallback.DownloadListener() {
            @Override
            public void onSuccess(Bundle extraData) {
                // The parser's index is read here, after the download callback reports success.
                // The callback hears about the new index before the set comparison starts.
                ContentSetIndex index = mParser.getIndex();
                callback.onUpdateIndexFinish(index, isNeedProcessPurchased);
                updateListWithNewIndex(index,processSetType,country,callback,isNeedProcessPurchased);
            }
            @Override
            public void onFail(Bundle error) {
                LogUtils.d(TAG, "OnVendorCallback error code=" + error.getInt("KEY_ERROR_CODE"));
                callback.onErrorOfList(processSetType, error);
            }

        };
        mDownloader.downloadIndexJSON(new DownloadCallback(mContext, downloadCallback));
    }

    /**
     * Compares index sets with local data sets by ID. A matched set with a different version is
     * marked old with setOld and queued; a set with no local match is queued as new. Example:
     * index has A v2 and B v1, local has A v1, so A is queued as an update and B as a download.
     * Local sets missing from the index are ignored here.
     */
    private ArrayList<ContentSet> checkNeedUpdateSet(final ContentSetIndex newIndex, final String type) {
        ArrayList<ContentSet> newSets = mParser.getSetsFromIndex(newIndex, type);
        ArrayList<ContentDataSet> originSets = mParser.getDataSetLite(type);
        ArrayList<ContentSet> need2DownloadSets = new ArrayList<ContentSet>();
        for (ContentSet set : newSets) {
            boolean isNew = true;
            for (ContentDataSet originSet : originSets) {
                if (set.asSameID(originSet)) {
                    isNew = false;
                    if (!set.asSameVersion(originSet)) {
                        LogUtils.d(TAG, "Add set " + set.getID() + " to update.");
                        originSet.setOld(mContext);
                        need2DownloadSets.add(set);
                    }
                    // IDs are treated as unique, so the inner search stops at the first match.
                    break;
                }
            }
            if (isNew) {
                LogUtils.d(TAG, "Add set:" + set.getID() + " to download.");
                need2DownloadSets.add(set);
            }
        }
        return need2DownloadSets;
    }

    // Collects index sets whose local data set has lost its locale data
    private ArrayList<ContentSet> checkLostLocaleSet(final ContentSetIndex newIndex,final String type) {
        ArrayList<ContentSet> indexSets = mParser.getSetsFromIndex(newIndex,type);
        ArrayList<ContentDataSet> lostLaleSet = mParser.getDataSetLostLocale(type);
        ArrayList<ContentSet> need2DownloadSets = new ArrayList<>();
        LogUtils.w(TAG,"Lost locale size:" + lostLaleSet.size());
        // Only sets still listed in the index are queued. A local set that lost its locale but has
        // left the index gets no download.
        for(ContentSet set : indexSets){
            for(ContentDataSet dataSet : lostLaleSet){
                if(set.getID().equals(dataSet.getID())){
                    LogUtils.d(TAG,"ContentSet:" + set.getID() + " to update locale json");
                    need2DownloadSets.add(set);
                    break;
                }
            }
        }
        return need2DownloadSets;
    }

    /**
     * Downloads set JSON again to restore locale data, then rebuilds the list. Unlike
     * downloadDataSets it does no old-JSON or banner cleanup. An empty request reports code 12,
     * the same code as a null index.
     */
    private void downloadDataLocaleSets( final String type,
            final ArrayList<ContentSet> downloadSets,final String country, final CVComponentManager.CVInnerCallback callback,final boolean isNeedProcessPurchased) {
        if (downloadSets != null && downloadSets.size() >= 1) {
            mDownloader.downloadSetsJSON(downloadSets,
                    new DownloadCallback(mContext, new DownloadCallback.DownloadListener() {
                        @Override
                        public void onSuccess(Bundle extraData) {
                            Bundle finalResult = getCacheContentList(type);
                            if(isNeedProcessPurchased) {
                                callback.proccessPurchaseAndIAB(type,finalResult, true);
                            } else {
                                callback.returnList(type, finalResult, true);
                            }
                        }

                        @Override
                        public void onFail(Bundle error) {
                            LogUtils.d(TAG, "OnVendorCallback onError : " + error.getInt("KEY_ERROR_CODE"));
                            callback.onErrorOfList(type, error);
                        }
                    }));
        } else {
            LogUtils.w(TAG, "Download locale set is null or empty!");
            Bundle errorMsg = new Bundle();
            errorMsg.putInt("KEY_ERROR_CODE", 12);
            callback.onErrorOfList(type, errorMsg);
        }
    }

    /**
     * Downloads new or updated set JSON and returns the rebuilt list. An empty or null request
     * reports error code 12 without any download.
     */
    private void downloadDataSets(final String type,
             final ArrayList<ContentSet> downloadSets,final String country, final CVComponentManager.CVInnerCallback callback,final boolean isNeedProcessPurchased) {
        if (downloadSets != null && downloadSets.size() >= 1) {
            mDownloader.downloadSetsJSON(downloadSets,
                    new DownloadCallback(mContext, new DownloadCallback.DownloadListener() {
                        @Override
                        public void onSuccess(Bundle extraData) {
                            // KEY_SUCCESS holds only the sets that finished. Cleanup runs just for
                            // them, while the list below is rebuilt whether or not every set
                            // succeeded.
                            ArrayList<ContentSet> success = extraData.getParcelableArrayList("KEY_SUCCESS");
                            if(success != null) {
                                // Clean old json and deprecated banners of each newly downloaded set
                                for (ContentSet newSet : success) {
                                    cleanUselessData(newSet);
                                    // Banner cleanup reads the set JSON at its default path, which
                                    // now holds the newly downloaded version, so its banner IDs
                                    // decide what stays.
                                    cleanUselessBanner(newSet.getDefualtPath(mContext));
                                }
                            } else {
                                LogUtils.e(TAG, "The result of download sets is null.");
                            }
                            Bundle finalResult = getCacheContentList(type);
                            if(isNeedProcessPurchased) {
                                callback.proccessPurchaseAndIAB(type,finalResult, true);
                            } else {
                                callback.returnList(type, finalResult, true);
                            }
                        }

                        @Override
                        public void onFail(Bundle error) {
                            LogUtils.d(TAG, "OnVendorCallback onError : " + error.getInt("KEY_ERROR_CODE"));
                            callback.onErrorOfList(type, error);
                        }
                    }));
        } else {
            LogUtils.w(TAG, "Download set is null or empty!");
            Bundle errorMsg = new Bundle();
            errorMsg.putInt("KEY_ERROR_CODE", 12);
            callback.onErrorOfList(type, errorMsg);
        }
    }

    /**
     * Builds the list only from local data, with no index request. The false flag tells the
     * callback the data was not refreshed.
     */
    public void getCacheList(
            final String processSetType,
            final String country,
            final CVComponentManager.CVInnerCallback callback,
            final boolean isNeedProcessPurchased) {
        LogUtils.d(TAG, "Get cache content list of " + processSetType+ " with " + country);
        mCurrentCountry = country;
        Bundle finalResult = getCacheContentList(processSetType);
        if(isNeedProcessPurchased) {
            callback.proccessPurchaseAndIAB(processSetType,finalResult, false);
        } else {
            callback.returnList(processSetType, finalResult, false);
        }
    }

    /**
     * Expects a Bundle shaped like getCacheContentList's result. Without items it only logs, and
     * no folder is touched.
     */
    public void checkFileValid(final String setType,final Bundle data) {
        ArrayList<ContentDataItem> items = data.getParcelableArrayList("KEY_ITEMS_DATA");
        if(items != null && !items.isEmpty()){
            checkFileValid(setType,items);
        } else {
            LogUtils.d(TAG, "Check valid fail by items is empty.");
        }
    }

    /**
     * Each folder under the type's item folder is named by item ID. A folder whose item is paid
     * and not purchased has its content removed. Example: folders 7 and 9, item 7 paid and
     * unbought, item 9 free, so only 7's content goes. Folders with no matching item are kept.
     */
    private void checkFileValid(final String setType,final ArrayList<ContentDataItem> items) {
        final ArrayList<File> fileByType = CVUtils.getItemFolderByType(mContext,setType);
        for(File itemFile : fileByType) {
            String itemID = itemFile.getName();
            for(ContentDataItem item : items) {
                if(item.getID().equals(itemID)) {
                    if(item.getPrice() && !item.getIsPurchase()) {
                        CVUtils.removeContentFolder(item);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Removes items in place through the iterator, which avoids a ConcurrentModificationException
     * during the loop.
     */
    private void filterAPPVersionAndCountry(final ArrayList<ContentDataItem> items) {
        final String currentCountry = mCurrentCountry;
        int currentAPPVersion;
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(),
                            0);
            currentAPPVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException pnfe) {
            // If the package lookup fails, the version becomes -1, so every item asking for
            // version 0 or higher is dropped.
            currentAPPVersion = -1;
            LogUtils.e(TAG, "Get app version code fail, init version code: " + currentAPPVersion);
            pnfe.printStackTrace();
        }
        Iterator<ContentDataItem> iterator = items.iterator();
        while(iterator.hasNext()) {
            ContentDataItem item = iterator.next();
            // Filter the content whose app-version more than current app-version
            if(currentAPPVersion < item.getAppVersion()) {
                iterator.remove();
            } else {
                // Filter the content by country
                ArrayList<String> restricts = item.getRestrictCountry();
                // A non-empty restrict list takes precedence, and the available list is then not
                // read. Example: restrict [Y], available [Z], current X keeps the item.
                if(restricts != null && !restricts.isEmpty()) {
                    // Restrict: black-list
                    if(restricts != null && restricts.contains(currentCountry)) {
                        iterator.remove();
                    }
                } else {
                    // Available: white-list
                    ArrayList<String> available = item.getAvailableCountry();
                    // An item with no restrict list and no available list is kept for every
                    // country.
                    if(available != null && !available.isEmpty()) {
                        if (!available.contains(currentCountry)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each item's thumbnail download is started independently, with isExist false. Null items and
     * items without a thumbnail URL are skipped with no callback.
     */
    public void updateImage(final ArrayList<ContentDataItem> items, final CVComponentManager.CVInnerCallback callback) {
        if (items != null) {
            for (ContentDataItem item : items) {
                downloadThumb(item, callback,false);
            }
        }
    }

    /**
     * Each banner download is started independently, and the results arrive through the callback
     * one banner at a time.
     */
    public void updateBanners(final ArrayList<ContentDataBanner> banners, final CVComponentManager.CVInnerCallback callback) {
        if (banners != null && !banners.isEmpty()) {
            for (ContentDataBanner banner : banners) {
                downloadBanner(banner, callback);
            }
        }
    }

    /**
     * Loads the set's old JSON if the file exists. It is removed only when it parses into a set
     * with items; otherwise the file is left in place.
     */
    private void cleanUselessData(ContentSet set) {
        LogUtils.d(TAG, "cleanUselessData");
        File oldJSONFile = new File(set.getOldJSONPath(mContext));
        if(oldJSONFile != null && oldJSONFile.exists()){
            ContentDataSet oldContentDataSet = mParser.getDataSet(oldJSONFile);
            if(oldContentDataSet != null && oldContentDataSet.getItems() != null){
                oldContentDataSet.removeOldJSON(mContext);
            }
        }
    }

    /**
     * Each subfolder of the type's banner cache is named by banner ID, and every name not among
     * this set's banners is removed. Example: folders b1, b2 and b3 with set banners b1 and b3
     * remove b2. A set with no banners removes all of them, and a JSON that fails to parse removes
     * none.
     */
    private void cleanUselessBanner(String jsonPath) {
        LogUtils.d(TAG, "clean banner by set:" + jsonPath);
        ContentDataSet set = mParser.getDataSet(jsonPath);

        if (set != null) {
            String path = CVUtils.getCachePath(mContext) + "/" + set.getType() + "/banner/";
            File mFileList = new File(path);
            String[] ids = mFileList.list();
            if (ids != null && ids.length > 0) {
                for (String id : ids) {
                    boolean isExist = false;
                    for (ContentDataBanner banner : set.getBanners() != null ? set.getBanners() : new ArrayList<ContentDataBanner>()) {
                        if (id.equals(banner.getID())) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        LogUtils.d(TAG, "Remove useless banner id=" + id);
                        CVUtils.removeFolder(path + "/" + id);
                    }
                }
            }
        }
    }

    /**
     * Starts a download only for an item that has a thumbnail with a non-empty URL; otherwise no
     * callback fires.
     */
    private void downloadThumb(final ContentDataItem item, final CVComponentManager.CVInnerCallback callback,boolean isExist) {
        if (item != null && item.isHasThumbnail() && !TextUtils.isEmpty(item.getThumbnail().getUrl())) {
            mDownloader.downloadThumbnail(item, new DownloadCallback(mContext,
                    new DownloadCallback.DownloadListener() {
                        @Override
                        public void onSuccess(Bundle extraData) {
                            // When the download reports download_log_type, the callback overload
                            // that takes that int is used instead.
                            if(extraData.containsKey("download_log_type")){
                                callback.onUpdateThumbnail(item, extraData.getInt("download_log_type"));
                            }else{
                                callback.onUpdateThumbnail(item);
                            }
                        }

                        @Override
                        public void onFail(Bundle error) {
                            callback.onErrorOfThumbnail(item, error);
                        }
                    }),isExist);
        }
    }

    /**
     * A banner without a sample URL is skipped silently and gets neither callback.
     */
    private void downloadBanner(final ContentDataBanner banner, final CVComponentManager.CVInnerCallback callback) {
        if (banner != null && !TextUtils.isEmpty(banner.getSampleUrl())) {
            mDownloader.downloadBanner(banner, new DownloadCallback(mContext,
                    new DownloadCallback.DownloadListener() {
                        @Override
                        public void onSuccess(Bundle extraData) {
                            callback.onUpdateBanner(banner);
                        }

                        @Override
                        public void onFail(Bundle error) {
                            callback.onErrorOfBanner(banner, error);
                        }
                    }));
        }
    }

    /**
     * Checks in order: a null item errors with a null Bundle, and a paid, unpurchased item errors
     * with code 20. Content whose files already exist is reported at once without a download.
     * Anything else is downloaded, with progress passed through as a percentage.
     */
    public void getContent(final ContentDataItem item,
            final ContentVendor.OnContentCallback callback) {
        if (item == null) {
            callback.onError(item,null);
        } else if (item.getPrice() && !item.getIsPurchase()) {
            Bundle errorBundle = new Bundle();
            errorBundle.putInt("KEY_ERROR_CODE", 20);
            callback.onError(item,errorBundle);
        } else {
            if (CVUtils.isContentFilesExist(item)) {
                callback.onUpdateContent(item);
            } else {
                LogUtils.i(TAG, "Download item:" + item.getID());
                mDownloader.downloadContent(item,
                        new DownloadCallback(mContext, new DownloadCallback.DownloadProgressListener() {

                            @Override
                            public void onSuccess(Bundle extraData) {
                                callback.onUpdateContent(item);
                            }

                            @Override
                            public void onFail(Bundle error) {
                                LogUtils.d(TAG, "OnContentCallback erro code=" + error.getInt("KEY_ERROR_CODE"));
                                callback.onError(item, error);
                            }

                            @Override
                            public void onProgress(int percentage) {
                                callback.onDownloadProgress(item,percentage);
                            }
                        }));
            }
        }
    }

    public boolean isContentDownloading(final ContentDataItem item) {
        return mDownloader.isContentDownloading(item);
    }

    /**
     * Releases the downloader, the parser and the shared unzip handler, and clears the accumulated
     * on-sale regions.
     */
    public void deinit(){
        LogUtils.d(TAG,"deinit");
        mDownloader.release();
        mParser.releae();
        UnzipHanlder.get().release();
        mOnsaleCountrys.clear();
    }

}
