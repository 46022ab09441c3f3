/*
 * Contract for a push backend: register with a token to get an id, or update subscriber details.
 */
package com.teltario.push.backend;

import android.content.Context;

public interface PushBackend {

    String Register(Context mContext, String token) throws Exception;

    boolean UpdateSubscriberInfo(
            Context mContext, String subscriberID, String gcmId) throws Exception;
}
