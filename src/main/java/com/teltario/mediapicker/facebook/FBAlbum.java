/*
 * Holds one Facebook album's details and loads its photos, or the user's uploaded videos, from the
 * Graph API on a background task. Calling getImages while the list is empty and the id is
 * non-empty starts an FBImageQueryTask, which tells the listener when it starts and again when it
 * succeeds or fails. When a listener is set, the fetched list replaces the album's images on the
 * UI thread. A static LruCache shared by every instance keeps up to 100 image lists keyed by album
 * id, so a reopened album can take back its list through restoreCacheFBalbum instead of fetching
 * again.
 */
package com.teltario.mediapicker.facebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;

import com.teltario.mediapicker.Tool;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAlbum implements Serializable {
	private String id;
	private String coverPhotoId;
	private String name;
	private String coverPhotoUrl;
	/**
	 * Set only through the constructor or setCount, so it can differ from the size of the images
	 * list.
	 */
	private int count = 0;
	private ArrayList<FBImage> images;
	private FBAlbumListenetr listener = null;

	/**
	 * Ends the paging loop in doInBackground; stopLoadingTask also sets it, so the loop stops
	 * after the request already in flight.
	 */
	private boolean imageProcessEnd = false;
	/**
	 * Paging cursor sent as "after" on the next photo request; null means start from the first
	 * page.
	 */
	private String imageNext = null;
	private FBImageQueryTask imageQueryTask = null;

	/**
	 * Created on first use by cacheFBalbum, so restoreCacheFBalbum finds nothing before any album
	 * has been cached.
	 */
	private static LruCache<String, ArrayList<FBImage>> lruCache;

	public FBAlbum() {
		setId("");
		setCoverPhotoId("");
		setCoverPhotoUrl("");
		setName("");

		images = new ArrayList<FBImage>();
	}

	/**
	 * Leaves images null; getImages and toString both create or check it before use.
	 */
	public FBAlbum(String _id, String _coverPhotoId, String _coverPhotoUrl,
			String _name, int count) {
		setCount(count);
		setId(_id);
		setCoverPhotoId(_coverPhotoId);
		setCoverPhotoUrl(_coverPhotoUrl);
		setName(_name);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCoverPhotoId(String coverPhotoId) {
		this.coverPhotoId = coverPhotoId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int c) {
		this.count = c;
	}

	public String getCoverPhotoUrl() {
		return coverPhotoUrl;
	}

	public void setCoverPhotoUrl(String coverPhotoUrl) {
		this.coverPhotoUrl = coverPhotoUrl;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		int imageCount = 0;
		if (images != null) {
			imageCount = images.size();
		}
		return String.format("FBAlbum:[%s][%s][%d images]", id, name,
				imageCount);
	}

	public ArrayList<FBImage> getImages() {
		if (images == null) {
			images = new ArrayList<FBImage>();
		}

		// An album with an empty id never queries. Calling again before the task finishes starts a
		// second task, because the list stays empty until onPostExecute.
		if (images.size() == 0 && !id.equals("")) {
			/* images data not init, do this */
			imageProcessEnd = false;
			imageQueryTask = new FBImageQueryTask();
			imageQueryTask.execute();
		}

		// Returns at once, often with the empty list; a fetched list replaces the field later, so
		// callers get the new data through the listener's getImages(album).
		return images;
	}

	public ArrayList<FBImage> getImages(FBAlbumListenetr _listener) {
		// Stored before getImages starts the task, so onPreExecute can already report the start.
		listener = _listener;
		return this.getImages();
	}

	public void setImages(ArrayList<FBImage> images) {
		this.images = images;
	}

	public static void cacheFBalbum(FBAlbum album) {
		if (lruCache == null) {
			lruCache = new LruCache<String, ArrayList<FBImage>>(100);
		}

		// getImages starts a fetch if the album is still empty, and that empty list is then not
		// cached.
		ArrayList<FBImage> images = album.getImages();

		// do not cache an empty array list
		if (images.size() > 0) {
			lruCache.put(album.getId(), images);
		}
	}

	public static boolean restoreCacheFBalbum(FBAlbum album) {
		boolean isRestore = false;
		if (lruCache != null) {
			ArrayList<FBImage> images = lruCache.get(album.getId());
			if (images != null) {
				if (images.size() > 0) {
					album.setImages(images);
					isRestore = true;
				}
			}
		}

		return isRestore;
	}

	public boolean containsImageID(String iid) {
		boolean isContains = false;
		if (iid != null) {
			if (images != null && images.size() > 0) {
				for (FBImage image : images) {
					if (image.getId().equals(iid)) {
						isContains = true;
						break;
					}
				}
			}
		}

		return isContains;
	}

	public static void clearCache(Context context) {
		if (lruCache != null) {
			lruCache.evictAll();
			lruCache = null;
			// Called while the cache is still null, this leaves it null; the preferences file
			// "FBAlbumData" is cleared either way, and commit writes it synchronously.
			lruCache = new LruCache<String, ArrayList<FBImage>>(100);
		}

		SharedPreferences settings = context.getSharedPreferences(
				"FBAlbumData", Context.MODE_PRIVATE);
		settings.edit().clear().commit();
	}

	public void stopLoadingTask() {
		imageProcessEnd = true;
		if (imageQueryTask != null) {
			try {
				// cancel(true) may interrupt the background thread. Once cancelled, onPostExecute
				// does not run, so the listener gets neither getImages nor getImagesFail.
				imageQueryTask.cancel(true);
			} catch (Exception e) {
				Tool.log(e.getLocalizedMessage());
			}
		}
	}

	private class FBImageQueryTask extends
			AsyncTask<Void, String, ArrayList<FBImage>> {
		@Override
		protected void onPreExecute() {
			if (listener != null) {
				listener.startQueryImageData(id, name);
			}
		}

		@Override
		protected ArrayList<FBImage> doInBackground(Void... params) {
			ArrayList<FBImage> imagesResult = new ArrayList<FBImage>();

			AccessToken accessToken = FBDataCenter.defaultChenter()
					.getFBAccessToken();

			if (accessToken != null) {

				// Photos come from this album page by page; the video branch asks once for the
				// user's uploaded videos and does not use the album id.
				if (Tool.getIsVideoshow() == false) {
					Bundle param = new Bundle();
					param.putString("fields", "source,images");
					// Asks for up to 500 photos per page; the loop keeps requesting until no next
					// page is reported.
					param.putString("limit", "500");
					// Each task starts at the first page, whatever cursor a stopped task left.
					imageNext = null;
					do {
						if (imageNext != null) {
							param.putString("after", imageNext);
						}

						GraphRequest imagesRequest = new GraphRequest(
								accessToken, id + "/photos", param,
								HttpMethod.GET, null);

						GraphResponse response = imagesRequest.executeAndWait();
						if (response == null) {
							// A null response on any page drops the pages already gathered, and
							// onPostExecute then reports getImagesFail.
							imagesResult = null;
							break;
						}

						JSONObject resultObject = response.getJSONObject();
						if (resultObject == null) {
							imagesResult = null;
							break;
						}

						try {
							// A response without "data" or "paging" throws here; the handler sets
							// the end flag, so continue goes to the loop test and leaves with the
							// pages gathered so far.
							Object data = resultObject.get("data");
							Object paging = resultObject.get("paging");

							if (data instanceof JSONArray) {
								JSONArray dataArray = (JSONArray) data;
								for (int i = 0; i < dataArray.length(); i++) {
									try {
										JSONObject jsonObject = dataArray
												.getJSONObject(i);

										String source_url = jsonObject
												.getString("source");
										// This local id shadows the album id field, which the
										// request path above still uses.
										String id = jsonObject.getString("id");
										JSONArray imageArray = jsonObject
												.getJSONArray("images");
										// Takes the last entry of the images array as the
										// thumbnail: with 3 sizes, index 2.
										JSONObject imageData = imageArray
												.getJSONObject(imageArray
														.length() - 1);
										String thumbnailUrl = imageData
												.getString("source");

										FBImage image = new FBImage(id,
												thumbnailUrl, source_url);
										// A photo missing "source", "id" or "images" is skipped
										// quietly and the rest of the page is still read.
										imagesResult.add(image);
									} catch (JSONException jsonException) {

									} catch (Exception e) {

									}
								}
							}

							if (paging instanceof JSONObject) {
								String next = null;
								try {
									next = ((JSONObject) paging)
											.getString("next");
								} catch (JSONException e) {
									Tool.log(e.toString());
								}
								// No "next" link means this was the last page.
								if (next == null) {
									imageProcessEnd = true;
									imageNext = null;
								} else {
									imageProcessEnd = false;

									try {
										// The cursor for the next request comes from
										// cursors.after; if it is missing, paging stops rather
										// than asking for the same page again.
										imageNext = ((JSONObject) paging)
												.getJSONObject("cursors")
												.getString("after");
									} catch (JSONException e) {
										imageProcessEnd = true;
										imageNext = null;
									} catch (Exception e) {
										imageProcessEnd = true;
										imageNext = null;
									}
								}
							}
						} catch (JSONException e) {
							imageProcessEnd = true;
							continue;
						}

					} while (imageProcessEnd == false);
				} else {
					Bundle param = new Bundle();
					param.putString("fields", "source,length,picture");

					GraphRequest imagesRequest = new GraphRequest(accessToken,
							"me/videos/uploaded", param, HttpMethod.GET, null);

					GraphResponse response = imagesRequest.executeAndWait();
					if (response == null) {
						imagesResult = null;
					} else {
						JSONObject resultObject = response.getJSONObject();
						if (resultObject == null) {
							imagesResult = null;
						} else {

							try {
								Object data = resultObject.get("data");
								Object paging = resultObject.get("paging");

								if (data instanceof JSONArray) {
									JSONArray dataArray = (JSONArray) data;
									for (int i = 0; i < dataArray.length(); i++) {
										try {
											JSONObject jsonObject = dataArray
													.getJSONObject(i);

											String source_url = jsonObject
													.getString("source");
											String id = jsonObject
													.getString("id");
											String picture = jsonObject
													.getString("picture");
											String videoLength = jsonObject.getString("length");

											// FBVideo goes into the FBImage list, with the video's
											// picture used as its thumbnail.
											FBVideo image = new FBVideo(id,picture, source_url,videoLength);
											imagesResult.add(image);
										} catch (JSONException jsonException) {

										} catch (Exception e) {

										}
									}
								}

								if (paging instanceof JSONObject) {
									String next = null;
									try {
										next = ((JSONObject) paging)
												.getString("next");
									} catch (JSONException e) {
										Tool.log(e.toString());
									}
									if (next == null) {
										imageProcessEnd = true;
										imageNext = null;
									} else {
										imageProcessEnd = false;

										try {
											imageNext = ((JSONObject) paging)
													.getJSONObject("cursors")
													.getString("after");
										} catch (JSONException e) {
											imageProcessEnd = true;
											imageNext = null;
										} catch (Exception e) {
											imageProcessEnd = true;
											imageNext = null;
										}
									}
								}
							} catch (JSONException e) {
								imageProcessEnd = true;
							}
						}
					}
				}


			}

			// Without an access token this is an empty list, so the listener gets getImages with
			// no items rather than getImagesFail.
			return imagesResult;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Tool.log(progress[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<FBImage> result) {
			if (listener != null) {
				if (result == null) {
					listener.getImagesFail();
					// Clearing the listener means it hears only one result; a later getImages()
					// call without a listener fetches silently.
					listener = null;
				} else {
					// Only here does a fetched list replace the album's images, so a task started
					// without a listener leaves the list empty.
					images = result;
					listener.getImages(FBAlbum.this);
					listener = null;
				}
			}
		}

	}

	/**
	 * startQueryImageData receives the album's id and name before the request starts, and the
	 * other two methods are called on the UI thread.
	 */
	public interface FBAlbumListenetr {
		public void getImages(FBAlbum album);

		public void getImagesFail();

		public void startQueryImageData(String id2, String name2);
	}
}
