/*
 * Keeps one shared hub for Facebook media. It logs in through the Facebook wrapper, fetches the
 * user's photo albums or uploaded videos from the Graph API on a background task, and holds both
 * the resulting album list and the user's picked images. isFBAvailable has to run first: it stores
 * the Context, builds the Facebook object and reads the video flag that updateData and
 * forceUpdateData use to pick a task. Each task pages through results until albumProcessEnd is
 * set, and stopFBTask and logout also use that flag to halt a running fetch. Results reach the UI
 * through FBDataCenterListenetr callbacks on the main thread.
 */
package com.teltario.mediapicker.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.teltario.lite.facebook.Facebook;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.mediapicker.Tool;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBDataCenter {
    /**
     * Single shared instance, created on demand by defaultChenter and dropped by onDestroy.
     */
    static FBDataCenter datachenter;

    private Facebook facebook;

    private FBDataCenterListenetr listener = null;

    private AccessToken accessToken = null;
    /**
     * albumProcessEnd ends the paging loop of the running query task. It is written both by the
     * worker thread and by main-thread calls such as stopFBTask and logout.
     */
    private boolean albumProcessEnd = false, albumProcessStop = false;
    /**
     * Paging cursor for the next Graph request. Each task resets it to null before its first page,
     * so every fetch starts from the beginning.
     */
    private String albumNext = null;
    /**
     * A successful task replaces this list with a new one. A reference taken earlier from
     * getAlbumList keeps pointing at the old list.
     */
    private ArrayList<FBAlbum> albumList = new ArrayList<FBAlbum>();

    private Context context = null;

    /**
     * Images the user has picked. Every FBImageGridAdapter reaches this list through the
     * singleton, so they all share it.
     */
    private List<FBImage> selectList = new ArrayList<FBImage>();

    /**
     * The listener reaches back to this instance only through a weak reference.
     */
    private LoginListener loginListener = new MyLoginListener(this);

    /**
     * Callbacks for album loading and login outcome. startUpdatingAlbumsData is called only by the
     * photo album task; the video task has no onPreExecute.
     */
    public static interface FBDataCenterListenetr {
        public void startUpdatingAlbumsData();

        public void updatingAlbumsDataFail();

        public void getAlbumsData(ArrayList<FBAlbum> albumList);

        public void facebookLoginFail();
    }

    private FBAlbum.FBAlbumListenetr albumListenetr = new FBAlbum.FBAlbumListenetr() {
        public void startQueryImageData(String albumId, String albumName) {
        }

        public void getImages(FBAlbum fbAlbum) {
        }

        public void getImagesFail() {
        }
    };

    /**
     * Soft references let the cached image lists be reclaimed when memory runs low.
     */
    private ConcurrentHashMap<String, SoftReference<ArrayList<FBImage>>> imageTableMemoryCache =
            new ConcurrentHashMap<String, SoftReference<ArrayList<FBImage>>>();

    private FBDataCenter() {

    }

    /**
     * Creates the instance on the first call and returns that same one until onDestroy clears it.
     */
    public static FBDataCenter defaultChenter() {
        if ( datachenter == null ) {
            datachenter = new FBDataCenter();
        }
        return datachenter;
    }

    public void setFBDataCenterListenetr(FBDataCenterListenetr _listener) {
        listener = _listener;
    }

    public ArrayList<FBAlbum> getAlbumList() {
        return albumList;
    }

    /**
     * The Context must be an Activity, because it is cast when the Facebook object is first built.
     * When already logged in, it starts a load and returns true. Otherwise it starts login and
     * returns false; a later successful login refetches through MyLoginListener.
     */
    public boolean isFBAvailable(Context _context) {
        context = _context;

        if (facebook == null)
            facebook = new Facebook((Activity)context, facebook_ID());

        // The video flag is stored here, so updateData and forceUpdateData start the task matching
        // the most recent isFBAvailable call.
        mIsVideoShow = Tool.getIsVideoshow();

        if ( facebook.isLogin("") ) {
            updateData();
            return true;
        } else {
            facebook.login(loginListener, Tool.getAppName());

            return false;
        }
    }

    /**
     * Adds the image only if no equal entry exists, and returns whether it was added.
     */
    public boolean selectImage(FBImage imageData) {
        boolean result = false;

        if ( !selectList.contains(imageData) ) {
            selectList.add(imageData);
            result = true;
        }

        return result;
    }

    /**
     * First tries to remove by equals. If that fails, it removes the first entry whose id matches
     * ignoring case. Returns false when neither finds a match.
     */
    public boolean unselectImage(FBImage imageData) {
        boolean result = false;

        if ( selectList.indexOf(imageData) == -1 ) {
            // Fall back to matching by id when the same instance is not in the list
            Iterator iter = selectList.iterator();
            while ( iter.hasNext() ) {
                FBImage imageIter = (FBImage)iter.next();
                if ( imageIter.getId().equalsIgnoreCase(imageData.getId()) ) {
                    // Removing through the list during iteration is fine here only because the
                    // loop breaks right after.
                    selectList.remove(imageIter);
                    result = true;
                    break;
                }
            }
        } else {
            selectList.remove(imageData);
            result = true;
        }

        return result;
    }

    public List<FBImage> getSelectData() {
        return selectList;
    }

    /**
     * Starts a fetch only when no albums are loaded, so repeated calls reuse the current list;
     * forceUpdateData always refetches.
     */
    public void updateData() {

        if (albumList == null)
            albumList = new ArrayList<FBAlbum>();

        if (albumList.size() == 0) {
            // Cleared so that an earlier stopFBTask or logout does not end the new task's paging
            // loop before its first page is handled.
            albumProcessEnd = false;

            if(mIsVideoShow)
            {
                FBVideoAlbumQueryTask task = new FBVideoAlbumQueryTask();
                task.execute();
            }
            else
            {
                FBAlbumQueryTask task = new FBAlbumQueryTask();
                task.execute();
            }
        }
    }
    private boolean mIsVideoShow;

    public void forceUpdateData() {

        // Empties the current list in place, so any holder of it sees it empty until the task
        // delivers a new list.
        albumList.removeAll(albumList);
        albumProcessEnd = false;

        if(mIsVideoShow)
        {
            FBVideoAlbumQueryTask task = new FBVideoAlbumQueryTask();
            task.execute();
        }
        else
        {
            FBAlbumQueryTask task = new FBAlbumQueryTask();
            task.execute();
        }

    }

    /**
     * Joins language and country with an underscore: English in the US gives "en_US", and a locale
     * with no country gives "en_".
     */
    public String getLocalString() {
        String cCode = java.util.Locale.getDefault().getCountry();
        String lCode = java.util.Locale.getDefault().getLanguage();
        String code = lCode + "_" + cCode;
        return code;
    }

    /**
     * Also stores the token in the accessToken field. Returns null when no Facebook object exists,
     * as before isFBAvailable or after logout.
     */
    public AccessToken getFBAccessToken() {
        if (facebook != null) {
            accessToken = facebook.getApi().getFBAccessToken();
            return accessToken;
        } else {
            return null;
        }
    }

    /**
     * Picks one of two app id strings based on the app style. Tool.getAppStyle receives the stored
     * context, which is null until isFBAvailable or logout sets it.
     */
    public String facebook_ID() {
        int APP_STYLE = Tool.getAppStyle(context);
        if (APP_STYLE == Tool.COLLAGE_STYLE) {
            return "YOUR_COLLAGE_FACEBOOK_APP_ID";
        } else {
            return "YOUR_FACEBOOK_APP_ID";
        }
    }

    /**
     * Sets albumProcessEnd first so a running query stops at its next check. It returns early when
     * an existing Facebook object reports no login. Otherwise it logs out, clears the token and
     * albums, and releases the Facebook object so the next isFBAvailable builds a fresh one.
     */
    public void logout(Context _context) {
        albumProcessEnd = true;
        if((facebook != null) &&(!facebook.isLogin())) {
            return;
        }
        context = _context;

        // Needed when logout is the first call, since localLogout requires a Facebook object.
        if (facebook == null)
            facebook = new Facebook((Activity)context, facebook_ID());

        // A failed logout is only printed; the token, albums and Facebook object are still cleared
        // below.
        try {
            facebook.localLogout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // clear credential and data.
        albumProcessEnd = true;
        accessToken = null;
        albumList.removeAll(albumList);

        if (facebook != null) {
            facebook.release();
            facebook = null;
        }
    }

    /**
     * Stops image loading in every loaded album and ends the album paging loop once the page in
     * progress is handled.
     */
    public void stopFBTask() {
        Iterator iter = albumList.iterator();
        while (iter.hasNext()) {
            FBAlbum pg = (FBAlbum) iter.next();
            pg.stopLoadingTask();
        }

        albumProcessEnd = true;
    }

    /**
     * Releases the Facebook object and drops the instance. The next defaultChenter call builds a
     * new one with no albums, selections or listener.
     */
    public static void onDestroy() {
        if ( datachenter != null ) {
            if ( datachenter.facebook != null ) {
                datachenter.facebook.release();
            }
            datachenter = null;
        }
    }

    /**
     * Static with a weak reference, so a pending login callback does not keep the data center
     * reachable.
     */
    private static class MyLoginListener implements LoginListener {
        private final WeakReference<FBDataCenter> mTarget;

        MyLoginListener(FBDataCenter target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void onLoginSuccess(int source) {
            Tool.log("onFacebookLoginSuccess");

            // A successful login always refetches, discarding any albums loaded before.
            mTarget.get().forceUpdateData();
        }

        @Override
        public void onLoginFail(int source, int errorCode, String msg ) {
            Tool.log("onFacebookLoginFail");

            // Login failure is reported only when a listener is set.
            if ( mTarget.get().listener != null ) {
                mTarget.get().listener.facebookLoginFail();
            }
        }
    }

    /**
     * Fetches the user's uploaded videos page by page, turning each non-empty page into one album
     * named Facebook.
     */
    private class FBVideoAlbumQueryTask extends AsyncTask<Void, String, ArrayList<FBAlbum>> {

        @Override
        protected ArrayList<FBAlbum> doInBackground(Void... params) {
            // Albums are gathered in a list of this task's own, published on the main thread.
            // Without a token no request is made, and the list is returned empty.
            ArrayList<FBAlbum> albums = new ArrayList<FBAlbum>();
            // Also writes the shared accessToken field, here from the worker thread.
            accessToken = getFBAccessToken();
            String languageString;
            if (accessToken != null) {
                languageString = getLocalString();
                Bundle param = new Bundle();
                if (languageString != null)
                    param.putString("locale", languageString);
                // Requests id, thumbnail picture, length and source for uploaded videos only.
                param.putString("fields", "id,picture,length,source");
                param.putString("type", "uploaded");
                com.facebook.GraphResponse response = null;

                // One page per pass until albumProcessEnd is set. That happens on the last page,
                // on a missing cursor, on a parse error, or when stopFBTask() or logout() runs.
                // Each fetch starts at the first page, even after one that failed mid-way.
                albumNext = null;
                do {
                    // albumNext carries the cursor from the previous page.
                    if (albumNext != null)
                        param.putString("after", albumNext);
                    GraphRequest albumRequest = new GraphRequest(
                            accessToken,
                            "me/videos",
                            param,
                            HttpMethod.GET,
                            null
                    );

                    // Blocks the worker thread until the Graph response arrives.
                    response = albumRequest.executeAndWait();

                    // A missing response or body aborts the whole fetch with null. onPostExecute
                    // reports that as a failure, and albums gathered from earlier pages are
                    // discarded.
                    if (response == null)
                        return null;

                    JSONObject resultObject = response.getJSONObject();

                    if (resultObject == null)
                        return null;

                    try {
                        Object obj = resultObject.get("data");
                        // getJSONObject throws when "paging" is absent; the outer catch then ends
                        // the loop.
                        JSONObject pagingObj = resultObject.getJSONObject("paging");
                        JSONArray albumArray = null;
                        if (obj instanceof JSONArray) {
                            albumArray = (JSONArray) obj;
                            // A stop that arrived while the request was running discards this page
                            // and leaves the loop.
                            if (albumProcessEnd) {
                                albumNext = null;
                                break;
                            }
                            try {
                                // All uploaded videos are grouped into a single album
                                if(albumArray.length() > 0)
                                {
                                    // The album takes its id and picture from the first video on
                                    // the page, and its count is that page's length. Each page
                                    // adds its own album: 25 videos on page one and 3 on page two
                                    // give two albums, counted 25 and 3.
                                    JSONObject album = albumArray.getJSONObject(0);
                                    String albumID =  album.getString("id");
                                    String _coverList =  album.getString("picture");
                                    String autorized = "";
                                    // With autorized empty, coverList is the same picture string
                                    // as _coverList.
                                    String coverList = album.getString("picture") + autorized;
                                    int countImage = albumArray.length();
                                    String albumName = "Facebook";

                                    FBAlbum pg = new FBAlbum(albumID, _coverList, coverList, albumName, countImage);

                                    albums.add(pg);
                                }
                            } catch (Exception e) {
                                Tool.log("1 " + e.toString());
                            }
                        }

                        String next = null;
                        try {
                            // getString throws when "next" is missing. The catch leaves next null,
                            // so this page ends the loop.
                            next = pagingObj.getString("next");
                        } catch (org.json.JSONException e) {
                            Tool.log("5 " + e.toString());
                        }

                        if (next == null) {
                            albumProcessEnd = true;
                            albumNext = null;
                        } else {
                            albumProcessEnd = false;

                            try {
                                JSONObject cursors = pagingObj.getJSONObject("cursors");
                                // A "next" link without cursors ends paging here instead of
                                // fetching the same page again.
                                albumNext = cursors.getString("after");
                            } catch (JSONException e) {
                                albumNext = null;
                                albumProcessEnd = true;
                                Tool.log("2 " + e.toString());
                            }
                        }
                    } catch (JSONException e) {
                        albumProcessEnd = true;
                        albumNext = null;
                        Tool.log("3 " + e.getLocalizedMessage());
                    } catch (Exception e) {
                        albumProcessEnd = true;
                        albumNext = null;
                        Tool.log("4 " + e.getLocalizedMessage());
                    }

                } while (!albumProcessEnd);
            }
            return albums;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Tool.log(values[0]);
        }

        /**
         * Runs on the main thread. A null result is reported as a failure; otherwise it becomes
         * the shared albumList and is handed to the listener.
         */
        protected void onPostExecute(ArrayList<FBAlbum> result) {
            // A null result leaves the previous albumList in place.
            if (result != null)
                albumList = result;
            if (listener != null) {
                if (result == null)
                    listener.updatingAlbumsDataFail();
                else
                    listener.getAlbumsData(result);
            }
        }
    }

    /**
     * Fetches the user's photo albums, up to 100 per page. For each album it makes a second
     * request that turns the cover photo id into an image URL.
     */
    private class FBAlbumQueryTask extends AsyncTask<Void, String, ArrayList<FBAlbum>> {

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.startUpdatingAlbumsData();
            }
        }

        @Override
        protected ArrayList<FBAlbum> doInBackground(Void... params) {
            ArrayList<FBAlbum> albums = new ArrayList<FBAlbum>();
            accessToken = getFBAccessToken();
            String languageString;
            if (accessToken != null) {
                languageString = getLocalString();
                Bundle param = new Bundle();
                if (languageString != null)
                    param.putString("locale", languageString);
                // Requests name, cover photo and item count, with up to 100 albums per page.
                param.putString("fields", "name,cover_photo,count");
                param.putString("limit", "100");
                com.facebook.GraphResponse response = null;

                albumNext = null;
                do {
                    if (albumNext != null)
                        param.putString("after", albumNext);

                    GraphRequest albumRequest = new GraphRequest(
                            accessToken,
                            "me/albums",
                            param,
                            HttpMethod.GET,
                            null
                    );

                    response = albumRequest.executeAndWait();
                    if (response == null)
                        return null;

                    JSONObject resultObject = response.getJSONObject();
                    if (resultObject == null)
                        return null;

                    try {
                        Object obj = resultObject.get("data");
                        JSONObject pagingObj = resultObject.getJSONObject("paging");
                        JSONArray albumArray = null;
                        if (obj instanceof JSONArray) {
                            albumArray = (JSONArray) obj;

                            for (int i = 0; i < albumArray.length(); i++) {
                                // Checked before each album, so stopFBTask or logout takes effect
                                // after the album in progress. The paging check below then ends
                                // the loop.
                                if (albumProcessEnd)
                                    break;

                                try {
                                    JSONObject al = (JSONObject) albumArray.get(i);
                                    // Albums without a cover_photo throw here and are skipped by
                                    // the catch below. Albums whose cover request or parsing fails
                                    // are skipped the same way.
                                    JSONObject co = al.getJSONObject("cover_photo");

                                    String _coverList = co.getString("id");

                                    if (_coverList == null)
                                        continue;

                                    String albumID = al.getString("id");
                                    String autorized = "";
                                    String albumName = al.getString("name");
                                    int countImage = al.getInt("count");

                                    // Resolve the cover photo id to an image URL
                                    Bundle coverParam = new Bundle();
                                    coverParam.putString("fields", "images");
                                    GraphRequest coverRequest = new GraphRequest(
                                            accessToken,
                                            _coverList,
                                            coverParam,
                                            HttpMethod.GET,
                                            null
                                    );

                                    // One blocking request per album on the worker thread, so a
                                    // full page of 100 albums costs up to 101 requests.
                                    GraphResponse coverResponse = coverRequest.executeAndWait();

                                    JSONObject jObj = coverResponse.getJSONObject();
                                    JSONArray imagesArray = jObj.getJSONArray("images");
                                    // Takes the last entry of the images array, for example index
                                    // 3 when four sizes are listed.
                                    JSONObject imagesObj = imagesArray.getJSONObject(imagesArray.length() - 1);

                                    String coverList = imagesObj.getString("source");

                                    FBAlbum pg = new FBAlbum(albumID, _coverList, coverList, albumName, countImage);
                                    albums.add(pg);

                                } catch (Exception e) {
                                    Tool.log("1 " + e.toString());
                                }
                            }
                        }

                        String next = null;
                        try {
                            next = pagingObj.getString("next");
                        } catch (org.json.JSONException e) {
                            Tool.log("5 " + e.toString());
                        }

                        // Also ends when a stop arrived mid-page, so no further page is requested.
                        if (next == null || albumProcessEnd) {
                            albumProcessEnd = true;
                            albumNext = null;
                        } else {
                            albumProcessEnd = false;

                            try {
                                JSONObject cursors = pagingObj.getJSONObject("cursors");
                                albumNext = cursors.getString("after");
                            } catch (JSONException e) {
                                albumNext = null;
                                albumProcessEnd = true;
                                Tool.log("2 " + e.toString());
                            }
                        }
                    } catch (JSONException e) {
                        albumProcessEnd = true;
                        albumNext = null;
                        Tool.log("3 " + e.getLocalizedMessage());
                    } catch (Exception e) {
                        albumProcessEnd = true;
                        albumNext = null;
                        Tool.log("4 " + e.getLocalizedMessage());
                    }

                } while (!albumProcessEnd);
            }
            return albums;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Tool.log(values[0]);
        }

        /**
         * Same hand-off as the video task: null is reported as a failure, and any other result
         * replaces albumList and goes to the listener.
         */
        protected void onPostExecute(ArrayList<FBAlbum> result) {
            if (result != null)
                albumList = result;
            if (listener != null) {
                if (result == null)
                    listener.updatingAlbumsDataFail();
                else
                    listener.getAlbumsData(result);
            }
        }
    }
}
