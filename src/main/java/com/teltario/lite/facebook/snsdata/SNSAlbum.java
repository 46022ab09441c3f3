/*
 * Holds an album's id, name, description, link, times, poster id, photo count and cover in fields
 * filled by setters; only the id and cover have getters, so subclasses read the rest directly.
 */
package com.teltario.lite.facebook.snsdata;

import java.util.Date;

public class SNSAlbum{

	protected String mAlbumId;
	protected String mAlbumName;
	protected int mPhotoCount;
	
	protected String mDescription;
	/**
	 * Starts as an empty string, unlike the other text fields, which stay null until set.
	 */
	protected String mLink = "";
	protected Date mCreatedTime, mUpdatedTime;
	protected String mPostFromId;
	protected SNSPhoto mCover;

	public void setCover(SNSPhoto cover){
		mCover = cover;
	}
	
	public SNSPhoto getCover(){
		return mCover;
	}

	public String getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(String albumId) {
		mAlbumId = albumId;
	}

	public void setAlbumFromId(String uid){
		mPostFromId = uid;
	}
	
	public void setAlbumName(String albumName) {
		mAlbumName = albumName;
	}

	public void setAlbumDescription(String description) {
		mDescription = description;
	}

	public void setAlbumLink(String link) {
		mLink = link;
	}

	/**
	 * Takes milliseconds since the epoch, as java.util.Date does.
	 */
	public void setAlbumCreatedTime(long millisecond) {
		mCreatedTime = new Date(millisecond);
	}

	public void setAlbumUpdatedTime(long millisecond) {
		mUpdatedTime = new Date(millisecond);
	}

    public void setAlbumPhotoCount(int albumPhotoCount) {
        mPhotoCount = albumPhotoCount;
    }
}
