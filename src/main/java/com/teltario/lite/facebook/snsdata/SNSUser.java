/*
 * Stores a user's id and name through plain setters and getters; the id and name start null, the
 * image URL empty and the vote count at zero.
 */
package com.teltario.lite.facebook.snsdata;

public class SNSUser {
    protected String mUserId;
    protected String mName;
    protected String mUserImageUrl = "";
    protected int mVoteCount = 0;


    public void setUserId(String id) {
        mUserId = id;
    }

    public void setUserName(String name) {
        mName = name;
    }


    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mName;
    }


}
