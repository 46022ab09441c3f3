/*
 * Holds one process-wide ArcSoft instance and offers face lookup on bitmaps through static
 * methods. ArcSoftInit must run first: it creates the instance, links the native library and
 * starts detection and recognition. Only after that does getFaceInfo pass pixels to native code.
 * close stops both engines and drops the instance, after which getFaceInfo returns null and IsLoad
 * reports false until ArcSoftInit runs again.
 */
package com.teltario.microfilm.arcsoft;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Process-wide static wrapper around one ArcSoft instance. ArcSoftInit, close, getFaceInfo and IsLoad
 * serialize on mObject.
 */
public class ArcSoftFace {
    private static final String TAG = "ArcSoft";
    /**
     * True only after ArcSoftInit has started both engines; close leaves it set, so after close
     * the null check on mArcSoft is what blocks native calls.
     */
    private static boolean INITIALIZED_FACELIB = false;
    private static ArcSoft mArcSoft;
    private static Object mObject = new Object();
    private static boolean LINK_LIB_SUCCESS = false;

    public ArcSoftFace() {

    }

    public static void ArcSoftInit() {
        synchronized (mObject) {
            INITIALIZED_FACELIB = false;
            mArcSoft = new ArcSoft();
            if(mArcSoft.IsLoad()) {
                LINK_LIB_SUCCESS = mArcSoft.linkLib();
                if(LINK_LIB_SUCCESS) {
                    mArcSoft.initArcsoftFaceDetection();
                    mArcSoft.initArcsoftFaceRecognition();
                    INITIALIZED_FACELIB = true;
                }
            }
            Log.e(TAG, "LOAD_LIB_SUCCESS:"+mArcSoft.IsLoad()+", LINK_LIB_SUCCESS:"+LINK_LIB_SUCCESS);
        }
    }

    public static void close() {
        synchronized (mObject) {
            if(INITIALIZED_FACELIB && mArcSoft != null) {
                mArcSoft.uninitArcsoftFaceDetection();
                mArcSoft.uninitArcsoftFaceRecognition();
                mArcSoft = null;
            }
        }
    }

    public static int[] getFaceInfo(Bitmap bitmap) {
        synchronized (mObject) {
            int[] result = null;
            if(INITIALIZED_FACELIB && mArcSoft != null) {
                synchronized (mObject) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // One ARGB int per pixel, row after row with stride w; a 640x480 bitmap gives
                    // 307200 ints.
                    int[] src_pix = new int[w * h];
                    bitmap.getPixels(src_pix, 0, w, 0, 0, w, h);
                    try {
                        result = mArcSoft.getFaceInfo(src_pix, w, h);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                }
            }
            return result;
        }
    }

    public static boolean IsLoad() {
        synchronized (mObject) {
            if(mArcSoft != null && mArcSoft.IsLoad() && LINK_LIB_SUCCESS) {
                return true;
            } else {
                return false;
            }
        }
    }
}
