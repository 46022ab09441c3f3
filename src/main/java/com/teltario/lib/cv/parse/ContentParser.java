/*
 * Reads the locally stored, encrypted content index and set JSON files and turns them into model
 * objects with Gson. Each file is decrypted to a string by CVCryptoManager before parsing, and
 * failures are logged or printed and returned as null or an empty list rather than thrown. Set
 * files sit in the type folder under the file path, one subfolder per set ID; the three find
 * methods choose which JSON in each set folder to read, and full parsing also fills each item and
 * banner with type, server URL, local paths and its raw JSON object through wrapPathAndJSON.
 */
package com.teltario.lib.cv.parse;

import android.content.Context;
import android.text.TextUtils;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.crypto.CVCryptoManager;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentDataSet;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.parse.model.ContentSetIndex;
import com.teltario.lib.cv.parse.model.ContentSetType;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ContentParser {

    private static final String TAG = ContentParser.class.getSimpleName();
    /**
     * Cleared by releae so the next get builds a new instance.
     */
    private static volatile ContentParser mContentParser;

    private Context mContext;
    /**
     * Can be null after releae, in which case wrapPathAndJSON skips server URL setup for items and
     * banners.
     */
    private ContentVendor.ServerDispatcher mServer;

    private ContentParser(Context context, ContentVendor.ServerDispatcher server) {
        mContext = context;
        mServer = server;
    }

    /**
     * Arguments of calls after the first are ignored while the instance exists.
     */
    public static synchronized ContentParser get(Context context, ContentVendor.ServerDispatcher server) {
        if (mContentParser == null) {
            mContentParser = new ContentParser(context, server);
        }
        return mContentParser;
    }

    public ContentSetIndex getIndex() {
        return getIndexByPath(CVUtils.getIndexPath(mContext, mServer));
    }

    /**
     * Returns null when the file is missing, decrypts to an empty string, or fails to decrypt or
     * parse; all exceptions are caught and printed, so callers must check for null.
     */
    private ContentSetIndex getIndexByPath(String indexPath) {
        LogUtils.d(TAG, "Parse json index path = " + indexPath);

        ContentSetIndex index = null;
        if (!new File(indexPath).exists()) {
            LogUtils.w(TAG, "Index json is not exist.");
        } else {
            Gson gson = new Gson();

            try {
                CVCryptoManager cm = new CVCryptoManager();
                // decrypt file, out stream is string
                String indexString = cm.decryptNonNative(mContext, indexPath);
                if(TextUtils.isEmpty(indexString)){
                    LogUtils.e(TAG, "#Index is empty..");

                }else{
                    index = gson.fromJson(indexString, ContentSetIndex.class);
                }

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }



        return index;
    }

    /**
     * Both overloads use full parsing, which deletes a set file that decrypts to an empty string.
     */
    public ContentDataSet getDataSet(String setPath) {
        return parseDataSet(new File(setPath));
    }

    public ContentDataSet getDataSet(File setFile) {
        return parseDataSet(setFile);
    }

    /**
     * Full parse of one JSON per set folder, preferring the current locale; sets that fail to
     * parse are left out, so the result can be shorter than the number of folders, and it is empty
     * when the type folder is missing.
     */
    public ArrayList<ContentDataSet> getDataSets(String type) {
        ArrayList<File> setFiles = findSetFilesByLocale(type);
        ArrayList<ContentDataSet> dataSets = new ArrayList<>();
        for (File file : setFiles) {
            ContentDataSet set = parseDataSet(file);
            if (set == null) {
                continue;
            }
            dataSets.add(set);
        }
        return dataSets;
    }

    /**
     * Lite parse of every default JSON found: items and banners are not wrapped with paths, URLs
     * or raw JSON, and undecryptable files are kept rather than deleted. A set folder contributes
     * one set per file that passes isDefaultJSONFile.
     */
    public ArrayList<ContentDataSet> getDataSetLite(String type) {

        ArrayList<ContentDataSet> dataSets = new ArrayList<>();
        ArrayList<File> setFiles = findSetFilesByDefault(type);
        for (File file : setFiles) {
            ContentDataSet set = parseDataSetLite(file);
            if (set == null) {
                continue;
            }
            dataSets.add(set);
        }
        return dataSets;
    }

    /**
     * Lite-parses only the default JSON of set folders that have no file matching the current
     * locale.
     */
    public ArrayList<ContentDataSet> getDataSetLostLocale(String type) {

        ArrayList<ContentDataSet> dataSets = new ArrayList<>();
        ArrayList<File> setFileLostLocales = findSetFilesLostLoclae(type);
        for (File file : setFileLostLocales) {
            ContentDataSet set = parseDataSetLite(file);
            if (set == null) {
                continue;
            }
            dataSets.add(set);
        }
        return dataSets;
    }

    /**
     * Per set-ID folder, the first file matching the locale wins, otherwise that folder's
     * default.json; a folder with neither contributes nothing and is logged, and plain files
     * directly in the type folder are skipped. Example: folder A with a locale file and
     * default.json plus folder B with only default.json yield A's locale file and B's
     * default.json.
     */
    private ArrayList<File> findSetFilesByLocale(String type) {
        String locale = CVUtils.getLocale();
        File typeFolder = new File(CVUtils.getFilePath(mContext) + "/" + type);
        LogUtils.d(TAG, "Find out type set with folder:" + typeFolder);
        ArrayList<File> files;
        if (typeFolder == null || !typeFolder.exists()) {
            LogUtils.w(TAG, "Folder is not exist or it's path incorrect.");
            files = new ArrayList<File>();
        } else {
            files = new ArrayList<File>();

            // find each SetID folder
            for (File setIdFolder : typeFolder.listFiles()) {
                if (setIdFolder.isDirectory()) {
                    boolean isLocaleFind = false;
                    for (File json : setIdFolder.listFiles()) {
                        if (CVUtils.isLocaleJSONFile(json, locale)) {
                            LogUtils.d(TAG, "JSON is find by " + locale);
                            files.add(json);
                            isLocaleFind = true;
                            break;
                        }
                    }

                    if (!isLocaleFind) {
                        // find not find out locale json,
                        // we need add defatul json to files
                        LogUtils.d(TAG, "JSON is not find by " + locale);
                        File defaultJSON =
                                new File(setIdFolder.getAbsolutePath() + "/default.json");
                        if (defaultJSON.exists()) {
                            files.add(defaultJSON);
                        } else {
                            LogUtils.e(TAG, "Default JSON not found at set:" + setIdFolder.getName());
                        }
                    }
                }
            }

        }
        return files;
    }

    /**
     * Collects every file that passes isDefaultJSONFile in every set folder, regardless of locale.
     */
    private ArrayList<File> findSetFilesByDefault(String type) {
        File typeFolder = new File(CVUtils.getFilePath(mContext) + "/" + type);
        LogUtils.d(TAG, "typeFolder=" + typeFolder);
        ArrayList<File> files;
        if (typeFolder == null || !typeFolder.exists()) {
            LogUtils.w(TAG, "Find set with type is fail cause by folder is null, incorrect or not exist.");
            files = new ArrayList<File>();
        } else {
            files = new ArrayList<File>();
            for (File setIdFolder : typeFolder.listFiles()) {
                if (setIdFolder.isDirectory()) {
                    for (File json : setIdFolder.listFiles()) {
                        if (CVUtils.isDefaultJSONFile(json)) {
                            files.add(json);
                        }
                    }
                }
            } // end set id folder array

        }
        return files;
    }

    private ArrayList<File> findSetFilesLostLoclae(String type) {
        File typeFolder = new File(CVUtils.getFilePath(mContext) + "/" + type);
        LogUtils.d(TAG, "typeFolder=" + typeFolder);
        ArrayList<File> files;
        if (typeFolder == null || !typeFolder.exists()) {
            LogUtils.w(TAG, "Find set with type is fail cause by folder is null, incorrect or not exist.");
            files = new ArrayList<File>();
        } else {
            String locale = CVUtils.getLocale();
            files = new ArrayList<File>();
            for (File setIdFolder : typeFolder.listFiles()) {
                if (setIdFolder.isDirectory()) {
                    boolean isNoLocale = true;
                    File need2Download = null;
                    // A locale match ends the scan and excludes the folder; otherwise the folder
                    // contributes the last default file seen. Example: a folder with only a
                    // default file yields it, while one with a default file and a locale file
                    // yields nothing.
                    for (File json : setIdFolder.listFiles()) {
                        if (CVUtils.isDefaultJSONFile(json)) {
                            need2Download = json.getAbsoluteFile();
                        }
                        if (CVUtils.isLocaleJSONFile(json, locale)) {
                            isNoLocale = false;
                            break;
                        }
                    }

                    if (isNoLocale && need2Download != null) {
                        files.add(need2Download);
                    }

                }
            } // end set id folder array

        }
        return files;
    }

    /**
     * Returns null for a missing file, a failed decrypt, unparsable JSON or any caught exception.
     * A decrypt failure deletes the file, so later calls will not find it. On success the set is
     * wrapped, which decrypts the same file a second time.
     */
    private ContentDataSet parseDataSet(File file) {
        ContentDataSet dataContentDataSet = null;

        if (file == null || !file.exists()) {
            LogUtils.w(TAG, "Parse set json file is null or not exist.");
        } else {
            LogUtils.d(TAG, "Parse set json path = " + file.toString());

            Gson gson = new Gson();


            try {
                // decrypt file, out put is string
                CVCryptoManager cm = new CVCryptoManager();
                String setString = cm.decryptNonNative(mContext, file.getAbsolutePath());
                if(TextUtils.isEmpty(setString)){
                    // undecryptable set file is deleted
                    LogUtils.e(TAG, "# Decrypt set fail..");
                    file.delete();
                }else{
                    dataContentDataSet = gson.fromJson(setString, ContentDataSet.class);
                }

                if (dataContentDataSet == null) {
                    LogUtils.w(TAG, "JSON data set is null or empty.");
                } else {
                    // If wrapping throws, the exception is caught below but dataContentDataSet is
                    // already assigned, so the set is still returned, possibly with only some
                    // items wrapped.
                    wrapPathAndJSON(dataContentDataSet, file);
                }
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(NullPointerException e){
                e.printStackTrace();
            }catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return dataContentDataSet;
    }

    /**
     * Same decrypt and Gson steps as parseDataSet, without the existence check, file deletion or
     * wrapping; callers pass files found by listing a set folder.
     */
    private ContentDataSet parseDataSetLite(File file) {
        LogUtils.d(TAG, "Parse set json path = " + file.toString());
        ContentDataSet dataContentDataSet = null;

        Gson gson = new Gson();


        try {
            // decrypt file, out stream is string
            CVCryptoManager cm = new CVCryptoManager();
            String setString = cm.decryptNonNative(mContext, file.getAbsolutePath());
            if(TextUtils.isEmpty(setString)){
                LogUtils.e(TAG, "#Decrypt set fail..");
            }else {
                dataContentDataSet = gson.fromJson(setString, ContentDataSet.class);
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(NullPointerException e){
            e.printStackTrace();
        }catch (JsonSyntaxException e) {
            e.printStackTrace();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return dataContentDataSet;
    }

    /**
     * Decrypts the set file again to get the raw JSON tree, then gives each item the set's type,
     * the server and local paths when a server is present, and the matching element of the
     * top-level "data" array. Item i is paired with data[i], so the parsed items and that array
     * must share order, with at least as many array elements as items. Banners get the type and a
     * sample path under the cache folder, plus the server URL when available.
     */
    private void wrapPathAndJSON(ContentDataSet set, File path) throws JsonIOException,
            JsonSyntaxException, FileNotFoundException {

        LogUtils.d(TAG, "Wrap item by path & json.");

        ArrayList<ContentDataItem> items = set.getItems();

        if (items != null) {

            CVCryptoManager cm = new CVCryptoManager();
            // decrypt file, out stream is string
            String decryotData = cm.decryptNonNative(mContext, path.getAbsolutePath());
            if (TextUtils.isEmpty(decryotData)) {
                LogUtils.e(TAG, "#Decrypt set fail..");
                return;
            } else {
                JsonParser parser = new JsonParser();

                JsonElement data = parser.parse(decryotData);
                if (data == null ||
                        data.isJsonNull()) {
                    LogUtils.e(TAG, "JSON data is null.");
                } else {
                    // A top level that is not a JSON object throws IllegalStateException here,
                    // which parseDataSet catches.
                    JsonObject object = data.getAsJsonObject();
                    if (object != null) {

                        String cache = CVUtils.getCachePath(mContext);
                        String file = CVUtils.getFilePath(mContext);
                        String type = set.getType();
                        String setID = set.getID();

                        JsonArray array = object.getAsJsonArray("data");
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).setType(set.getType());

                            if (mServer != null) {
                                items.get(i).setServerUrlAndLocalPath(mServer.getServiceUrl(), cache, file, type, setID);
                            }

                            items.get(i).setJSON(array.get(i).getAsJsonObject());
                        }

                    } else {
                        LogUtils.e(TAG, "JSON object is null.");
                    }

                }
            }

        } else {
            LogUtils.e(TAG, "Items is null.");
        }

        ArrayList<ContentDataBanner> banners = set.getBanners();
        if (banners != null) {
            for (ContentDataBanner banner : banners) {
                // The sample local path is built from the cache path and the set's type only, so
                // banners of one set share the same base.
                String cache = CVUtils.getCachePath(mContext);
                banner.setType(set.getType());
                banner.setSampleLocalPath(cache, set.getType());
                if (mServer != null) {
                    banner.setServerUrl(mServer.getServiceUrl());
                }
            }
        } else {
            ArrayList<ContentDataBanner> um = new ArrayList<>();
            return;
        }


    }

    /**
     * Returns an empty list when the index is null or has no entry for the type; otherwise the
     * type entry's sets list is returned without copying.
     */
    public ArrayList<ContentSet> getSetsFromIndex(ContentSetIndex index, String type) {
        ArrayList<ContentSet> list;
        if (index == null) {
            LogUtils.e(TAG, "Index is null.");
            list = new ArrayList<>();
        } else {
            ContentSetType dataType = index.getContentType(type);

            if (dataType == null) {
                LogUtils.e(TAG, "Type is null.");
                list = new ArrayList<>();
            } else {
                list = dataType.getSets();
            }
        }

        return list;
    }


    /**
     * Clears the singleton and this object's server; the next get creates a new parser, while
     * holders of this instance continue with a null server.
     */
    public void releae() {
        mContentParser = null;
        mServer = null;
    }


}
