/*
 * Holds a user's id and name through plain setters and getters, with no validation.
 */
package com.teltario.cloudengine.data;

public class SNSUser {
	protected String mName, mUserId;
	protected String mUserImageUrl = "";
	protected int mVoteCount = 0;

	public void setUserId(String id){
		mUserId = id;
	}
	
	public void setUserName(String name){
		mName = name;
	}
	
	/**
	 * Returns null until setUserId runs, since mUserId starts unset.
	 */
	public String getUserId(){
		return mUserId;
	}
	
	public String getUserName(){
		return mName;
	}
}
