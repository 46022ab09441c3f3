package com.teltario.microfilm.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.LoadControl;
import com.teltario.microfilm.util.ThreadPool;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One picked photo or video: its path, type, rotation, date, place and MediaStore id, the region
 * of interest the user set, the faces found in it, and its image scaled so the longer side is at
 * most the application's ImagemaxEdge and turned upright.
 */
public class MediaInfo {
    private static final String TAG = "MediaInfo";

    public static final int TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    public static final int TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private static final int MAX_FACES = 10;

    private final String mPath;
    private final int mImageMaxEdge;
    private int mType = TYPE_IMAGE;
    private int mRotate = 0;
    private long mDate = 0;
    private double mLatitude = 0;
    private double mLongitude = 0;
    private long mThumbNailID = -1;

    private Bitmap mImage;
    private Future<Bitmap> mLoadJob;

    /** Position in the application's media list. */
    public int CountId;
    /** Region of interest as a fraction of the width and height, -1 when none is set. */
    public float x = -1;
    public float y = -1;
    public boolean mUseROI = false;

    /** Faces found in the image: the count, their boxes and the box around all of them. */
    public int mFaceCount = 0;
    /** left, top, right, bottom of each face in the image's pixels, four ints a face. */
    public int[] mFaceRect;
    /** left, top, right, bottom of the box that holds every face. */
    public int[] mFBorder;

    /** Place of a photo that has coordinates, else null. */
    public GeoInfo mGeoInfo;

    /**
     * Reads the media's facts from MediaStore, or from the file itself when MediaStore has no row
     * for it. imageMaxEdge bounds the longer side of getImage(). With a locationPool, a photo that
     * has coordinates starts looking up its place name there.
     */
    public MediaInfo(Context context, String path, int imageMaxEdge, ThreadPool locationPool) {
        mPath = path;
        mImageMaxEdge = imageMaxEdge;

        if (!readMediaStore(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TYPE_IMAGE)
                && !readMediaStore(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, TYPE_VIDEO)) {
            readFile();
        }

        if (locationPool != null && (mLatitude != 0 || mLongitude != 0)) {
            mGeoInfo = new GeoInfo(context, locationPool, mLatitude, mLongitude);
        }
    }

    private boolean readMediaStore(Context context, Uri uri, int type) {
        String[] projection;
        if (type == TYPE_IMAGE) {
            projection = new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.LATITUDE,
                    MediaStore.Images.ImageColumns.LONGITUDE };
        } else {
            projection = new String[] {
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATE_TAKEN,
                    MediaStore.Video.VideoColumns.LATITUDE,
                    MediaStore.Video.VideoColumns.LONGITUDE };
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection,
                    MediaStore.MediaColumns.DATA + " = ?", new String[] { mPath }, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            mType = type;
            mThumbNailID = cursor.getLong(0);
            int i = 1;
            if (type == TYPE_IMAGE) {
                mRotate = cursor.getInt(i++);
            }
            mDate = cursor.getLong(i++);
            mLatitude = cursor.getDouble(i++);
            mLongitude = cursor.getDouble(i);
            if (mDate == 0) {
                mDate = new File(mPath).lastModified();
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "MediaStore query for " + mPath + " failed: " + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Without a MediaStore row: the type from the file name, and for a photo the rotation, date
     * and coordinates from its EXIF. The date falls back on the file's time.
     */
    private void readFile() {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(mPath)).toString());
        String mime = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        mType = (mime != null && mime.startsWith("video/")) ? TYPE_VIDEO : TYPE_IMAGE;

        if (mType == TYPE_IMAGE) {
            try {
                ExifInterface exif = new ExifInterface(mPath);
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        mRotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        mRotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        mRotate = 270;
                        break;
                }
                String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (dateTime != null) {
                    mDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dateTime).getTime();
                }
                float[] latLong = new float[2];
                if (exif.getLatLong(latLong)) {
                    mLatitude = latLong[0];
                    mLongitude = latLong[1];
                }
            } catch (ParseException e) {
                Log.w(TAG, "EXIF date of " + mPath + ": " + e);
            } catch (Exception e) {
                Log.w(TAG, "EXIF of " + mPath + ": " + e);
            }
        }
        if (mDate == 0) {
            mDate = new File(mPath).lastModified();
        }
    }

    public String getPath() {
        return mPath;
    }

    /** TYPE_IMAGE or TYPE_VIDEO. */
    public int getType() {
        return mType;
    }

    /** Clockwise degrees that turn the stored image upright: 0, 90, 180 or 270. */
    public int getRotate() {
        return mRotate;
    }

    /** When it was taken, in milliseconds since the epoch. */
    public long getDate() {
        return mDate;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** MediaStore _ID of the media, -1 when MediaStore does not list it. */
    public long getThumbNailID() {
        return mThumbNailID;
    }

    /**
     * The user's region of interest when set, else the centre of the faces found, else {-1, -1};
     * as fractions of the width and height.
     */
    public float[] getCenterPos() {
        if (mUseROI) {
            return new float[] { x, y };
        }
        if (mFaceCount > 0 && mFBorder != null && mImage != null) {
            return new float[] {
                    (mFBorder[0] + mFBorder[2]) / 2f / mImage.getWidth(),
                    (mFBorder[1] + mFBorder[3]) / 2f / mImage.getHeight() };
        }
        return new float[] { -1, -1 };
    }

    /** Sets the region of interest; -1, -1 clears it. */
    public void setROI(float x, float y) {
        this.x = x;
        this.y = y;
        mUseROI = (x != -1 && y != -1);
    }

    /**
     * The upright image, decoded on the first call (a video gives its first frame), or null when
     * it can't be decoded. The faces are found when a photo is decoded.
     */
    public synchronized Bitmap getImage() {
        if (mImage == null || mImage.isRecycled()) {
            mImage = decodeImage();
            if (mImage != null && mType == TYPE_IMAGE) {
                findFaces(mImage);
            }
        }
        return mImage;
    }

    /**
     * Decodes the image on pool and then reports it to control.DoneLoadBitmap on the pool thread.
     */
    public void LoadBitmap(ThreadPool pool, final LoadControl control) {
        mLoadJob = pool.submit(new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                return jc.isCancelled() ? null : getImage();
            }
        }, new FutureListener<Bitmap>() {
            @Override
            public void onFutureDone(Future<Bitmap> future) {
                mLoadJob = null;
                if (!future.isCancelled() && control != null) {
                    control.DoneLoadBitmap(MediaInfo.this);
                }
            }
        });
    }

    private Bitmap decodeImage() {
        Bitmap bitmap = null;
        try {
            if (mType == TYPE_VIDEO) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(mPath);
                    bitmap = retriever.getFrameAtTime(0);
                } finally {
                    retriever.release();
                }
                bitmap = scale(bitmap, mImageMaxEdge);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mPath, options);
                int longer = Math.max(options.outWidth, options.outHeight);
                options.inSampleSize = 1;
                while (longer / (options.inSampleSize * 2) >= mImageMaxEdge) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                bitmap = scale(BitmapFactory.decodeFile(mPath, options), mImageMaxEdge);
                if (bitmap != null && mRotate != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(mRotate);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (rotated != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = rotated;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "decode " + mPath + ": " + e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decode " + mPath + ": " + e);
        }
        return bitmap;
    }

    /** Scales down so the longer side is maxEdge; smaller bitmaps are kept as they are. */
    private static Bitmap scale(Bitmap bitmap, int maxEdge) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxEdge) {
            return bitmap;
        }
        float ratio = (float) maxEdge / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * android.media.FaceDetector, which takes RGB_565 images of even width; the face boxes are the
     * detector's eye-distance squares around each face's mid-point.
     */
    private void findFaces(Bitmap image) {
        mFaceCount = 0;
        mFaceRect = null;
        mFBorder = null;
        try {
            int width = image.getWidth() & ~1;
            Bitmap bitmap565 = Bitmap.createBitmap(image, 0, 0, width, image.getHeight())
                    .copy(Bitmap.Config.RGB_565, false);
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            int count = new FaceDetector(width, bitmap565.getHeight(), MAX_FACES).findFaces(bitmap565, faces);
            bitmap565.recycle();
            if (count <= 0) {
                return;
            }
            int[] rect = new int[count * 4];
            int[] border = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
            PointF mid = new PointF();
            for (int i = 0; i < count; i++) {
                faces[i].getMidPoint(mid);
                float d = faces[i].eyesDistance();
                rect[i * 4] = Math.max(0, (int) (mid.x - d));
                rect[i * 4 + 1] = Math.max(0, (int) (mid.y - d));
                rect[i * 4 + 2] = Math.min(image.getWidth(), (int) (mid.x + d));
                rect[i * 4 + 3] = Math.min(image.getHeight(), (int) (mid.y + d));
                border[0] = Math.min(border[0], rect[i * 4]);
                border[1] = Math.min(border[1], rect[i * 4 + 1]);
                border[2] = Math.max(border[2], rect[i * 4 + 2]);
                border[3] = Math.max(border[3], rect[i * 4 + 3]);
            }
            mFaceRect = rect;
            mFBorder = border;
            mFaceCount = count;
        } catch (Exception e) {
            Log.w(TAG, "face detection on " + mPath + ": " + e);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "face detection unavailable: " + e);
        }
    }

    /** Stops pending work and frees the image. */
    public synchronized void Destroy() {
        if (mLoadJob != null) {
            mLoadJob.cancel();
            mLoadJob = null;
        }
        if (mGeoInfo != null) {
            mGeoInfo.cancel();
        }
        if (mImage != null && !mImage.isRecycled()) {
            mImage.recycle();
        }
        mImage = null;
    }
}
