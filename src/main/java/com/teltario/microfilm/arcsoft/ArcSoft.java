/*
 * Declares the native face detection and recognition entry points and loads their library once,
 * when the class is initialized. The static block records whether loading worked, and IsLoad
 * reports that flag so callers can check it before calling native methods, which would otherwise
 * fail with UnsatisfiedLinkError.
 */
package com.teltario.microfilm.arcsoft;

public class ArcSoft {
    public native boolean linkLib();
    public native void initArcsoftFaceDetection();
    public native void uninitArcsoftFaceDetection();
    public native int[] getFaceInfo(int[] pixels, int w, int h);
    public native int hasface(int[] pixels, int w, int h);
    public native int[] getFaceInfoThreadSafe(int[] pixels, int w, int h);
    public native void initArcsoftFaceRecognition();
    public native void uninitArcsoftFaceRecognition();
    public native byte[] extractFRFeature(int[] pixels, int[] face, int w, int h);
    public native float FacePairMatching(byte[] face1, byte[] face2);

    private static boolean LOAD_LIB_SUCCESS = false;
    private final String TAG = "ArcSoft";

    static {
        try {
            System.loadLibrary("jni_face_detection_microfilm");
            LOAD_LIB_SUCCESS = true;
        } catch (UnsatisfiedLinkError e) {
            System.err.println("WARNING: Could not load library!");
        }
    }

    public boolean IsLoad() {
        return LOAD_LIB_SUCCESS;
    }
}
