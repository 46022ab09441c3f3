package com.teltario.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.push.backend.PushBackend;
import com.teltario.push.util.SharedPreferencesUtil;

/**
 * The push SDK: registers this device with the push backend (Parse) and keeps its details there
 * up to date. Parse is initialized once per process, before the registration, the push receiver
 * or ProxyService use it; it takes its application id and client key from the manifest's
 * meta-data (com.parse.APPLICATION_ID, com.parse.CLIENT_KEY).
 */
public class zPush {
    private static final String TAG = zPush.class.getName();

    public interface OnZPushEvent {
        void OnRegisterSuccess();

        void OnRegisterFail(Exception e);
    }

    private static zPush instance;
    private static boolean sParseInitialized = false;

    private Context mContext;
    private PushBackend mBackend;
    private Handler mHandler;

    public static zPush getInstance(Context context) {
        if (instance == null) {
            synchronized (zPush.class) {
                if (instance == null) {
                    instance = new zPush(context);
                }
            }
        }

        return instance;
    }

    private zPush(Context context) {
        mContext = context.getApplicationContext();
        mBackend = new com.teltario.push.backend.Parse();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void Register() {
        Register(null, null);
    }

    /**
     * Runs off the main thread, since the backend blocks. A device without a backend id is
     * registered; one that has an id gets its details updated when they are marked as changed.
     * The token, when given, is kept as the GCM id. The result is reported on the main thread.
     */
    public void Register(final String token, final OnZPushEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initializeParse(mContext);

                    if (token != null) {
                        SharedPreferencesUtil.setGCMRegisterId(mContext, token);
                    }

                    String registerId = SharedPreferencesUtil.getBackendRegisterId(mContext);
                    if (TextUtils.isEmpty(registerId)) {
                        registerId = mBackend.Register(mContext, token);
                        Log.d(TAG, "Register:" + registerId);
                        SharedPreferencesUtil.setBackendRegisterId(mContext, registerId);
                        SharedPreferencesUtil.setNeedUpdateInfo(mContext, false);
                    } else if (SharedPreferencesUtil.isNeedUpdateInfo(mContext)) {
                        mBackend.UpdateSubscriberInfo(mContext, registerId,
                                SharedPreferencesUtil.getGCMRegisterId(mContext));
                        Log.d(TAG, "UpdateSubscriberInfo:" + registerId);
                        SharedPreferencesUtil.setNeedUpdateInfo(mContext, false);
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (event != null) {
                                event.OnRegisterSuccess();
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.d(TAG, "Register failed: " + e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (event != null) {
                                event.OnRegisterFail(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public static synchronized void initializeParse(Context context) {
        if (!sParseInitialized) {
            com.parse.Parse.initialize(context);
            sParseInitialized = true;
        }
    }
}
