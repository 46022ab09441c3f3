/*
 * Extends SNSUser with two counts preset to -1, an empty cover URL and a User link that starts
 * null.
 */
package com.teltario.lite.facebook.data;

import com.teltario.lite.facebook.snsdata.SNSUser;

public class User extends SNSUser {
    public int members = -1;
    public int fans = -1;
    public String coverUrl="";
    public User mSignificant = null;
}
