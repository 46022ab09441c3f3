/*
 * Keeps per-image editing state for a set of images as parallel lists, where position i in every
 * list describes the same image, and carries that state across Android Parcels. The public
 * constructor builds empty lists and can fill them with mSize default entries. addElement,
 * removeElement, setElement, transferElement, resetElement and resetAll then change all lists at
 * one position together, so lengths and positions stay aligned with mSize. writeToParcel and the
 * private Parcel constructor must write and read the fields in the same order. copy returns a
 * second instance whose lists are separate but whose matrix arrays are shared with the original.
 */
package com.teltario.microfilm.roi;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * Every list field below holds one entry per image. Any change that adds, drops or moves an entry
 * in one list must do the same in all of them, or later index-based calls will read mismatched
 * state or go out of bounds.
 */
public class ImageEditorInfo implements Parcelable {
    /**
     * Count of images. Parceling and resetAll loop up to this value, so it must match the length
     * of every list after each edit.
     */
    public int mSize;
    /**
     * The public constructor stores the caller's list object rather than a copy, so edits made
     * here, including clearImageEditorInfo, are seen by whoever passed it in.
     */
    public ArrayList<String> mImagePath;
    /**
     * Set only at construction or when read from a Parcel, and emptied by clearImageEditorInfo.
     * Adding, removing, setting and moving entries leave it as it is.
     */
    public SparseIntArray mOrderMappingElementList;

    public ArrayList<Float> mAimRatioX;
    public ArrayList<Float> mAimRatioY;
    public ArrayList<Boolean> mIsFitBtnSelected;
    public ArrayList<Integer> mColorButtonIndex;
    public ArrayList<Integer> mBlurProgress;
    public ArrayList<Boolean> mIsBlurMode;
    public ArrayList<Boolean> mIsStateChanged;
    public ArrayList<Float> mEffectRatioW;
    public ArrayList<Float> mEffectRatioH;
    public ArrayList<Float> mRelativeImgCenterPosX;
    public ArrayList<Float> mRelativeImgCenterPosY;
    public ArrayList<Float> mRelativeImgScaleX;
    public ArrayList<Float> mRelativeImgScaleY;
    public ArrayList<Float> mRelativeImgRotateAngle;
    /**
     * Each entry is a 9-value array in the layout of Matrix.getValues, and new entries start as
     * the identity matrix. Arrays are stored by reference, so two positions or instances can share
     * one array.
     */
    public ArrayList<float[]> mRegionMatrixValues;
    public ArrayList<Float> mInitDoneScaleX;
    public ArrayList<Float> mInitDoneScaleY;
    public ArrayList<Integer> mColor;

    /**
     * With isInit false the lists start empty even though mSize is imageSize, so the caller must
     * fill them before any index-based call. copy relies on this and replaces every list. The
     * capacity argument only pre-sizes storage and adds no entries.
     */
    public ImageEditorInfo(int imageSize, boolean isInit, SparseIntArray orderMappingElementList, ArrayList<String> imagePath) {
        mSize = imageSize;
        mImagePath = imagePath;
        mOrderMappingElementList = orderMappingElementList;

        mAimRatioX = new ArrayList<>(imageSize);
        mAimRatioY = new ArrayList<>(imageSize);
        mIsFitBtnSelected = new ArrayList<>(imageSize);
        mColorButtonIndex = new ArrayList<>(imageSize);
        mBlurProgress = new ArrayList<>(imageSize);
        mIsBlurMode = new ArrayList<>(imageSize);
        mIsStateChanged = new ArrayList<>(imageSize);
        mEffectRatioW = new ArrayList<>(imageSize);
        mEffectRatioH = new ArrayList<>(imageSize);
        mRelativeImgCenterPosX = new ArrayList<>(imageSize);
        mRelativeImgCenterPosY = new ArrayList<>(imageSize);
        mRelativeImgScaleX = new ArrayList<>(imageSize);
        mRelativeImgScaleY = new ArrayList<>(imageSize);
        mRelativeImgRotateAngle = new ArrayList<>(imageSize);
        mRegionMatrixValues = new ArrayList<>(imageSize);
        mInitDoneScaleX = new ArrayList<>(imageSize);
        mInitDoneScaleY = new ArrayList<>(imageSize);
        mColor = new ArrayList<>(imageSize);
        if (isInit)
            initInfo();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the wire format. The private Parcel constructor reads in
        // exactly this sequence, so a new field must be added at the same spot in both.
        dest.writeInt(mSize);
        dest.writeStringList(mImagePath);
        // The mapping is read by key from 0 to size()-1 and sent as a plain list whose position is
        // the key. For example, keys 0,1,2 mapped to 2,0,1 become the list [2,0,1]. A key in that
        // range that is not present yields SparseIntArray's default of 0.
        ArrayList<Integer> orderMappingElementList = new ArrayList<>();
        for (int i = 0; i < mOrderMappingElementList.size(); i++)
            orderMappingElementList.add(mOrderMappingElementList.get(i));
        dest.writeList(orderMappingElementList);
        dest.writeList(mAimRatioX);
        dest.writeList(mAimRatioY);
        dest.writeList(mIsFitBtnSelected);
        dest.writeList(mColorButtonIndex);
        dest.writeList(mBlurProgress);
        dest.writeList(mIsBlurMode);
        dest.writeList(mIsStateChanged);
        dest.writeList(mEffectRatioW);
        dest.writeList(mEffectRatioH);
        dest.writeList(mRelativeImgCenterPosX);
        dest.writeList(mRelativeImgCenterPosY);
        dest.writeList(mRelativeImgScaleX);
        dest.writeList(mRelativeImgScaleY);
        dest.writeList(mRelativeImgRotateAngle);
        // Matrices are written one float array per entry, mSize times, each with its length in
        // front. The reader loops the same count into 9-element arrays, and Parcel.readFloatArray
        // throws when the stored length is not 9.
        for (int i = 0; i < mSize; i++)
            dest.writeFloatArray(mRegionMatrixValues.get(i));
        dest.writeList(mInitDoneScaleX);
        dest.writeList(mInitDoneScaleY);
        dest.writeList(mColor);
    }

    /**
     * Parcel readers look up this static field by name to rebuild instances and arrays of them.
     */
    public static final Parcelable.Creator<ImageEditorInfo> CREATOR
            = new Parcelable.Creator<ImageEditorInfo>() {
        public ImageEditorInfo createFromParcel(Parcel in) {
            return new ImageEditorInfo(in);
        }

        public ImageEditorInfo[] newArray(int size) {
            return new ImageEditorInfo[size];
        }
    };

    /**
     * Reads back what writeToParcel wrote, field for field and in the same order. Reading one
     * field out of place shifts every later read.
     */
    private ImageEditorInfo(Parcel in) {
        mSize = in.readInt();
        mImagePath = in.createStringArrayList();
        // Each position in the list read back becomes its key again, so the mapping is restored
        // with keys 0 to n-1.
        ArrayList<Integer> list = in.readArrayList(Integer.class.getClassLoader());
        SparseIntArray orderMappingElementList = new SparseIntArray(list.size());
        for (int i = 0; i < list.size(); i++)
            orderMappingElementList.put(i, list.get(i));
        mOrderMappingElementList = orderMappingElementList;

        mAimRatioX = in.readArrayList(Float.class.getClassLoader());
        mAimRatioY = in.readArrayList(Float.class.getClassLoader());
        mIsFitBtnSelected = in.readArrayList(Boolean.class.getClassLoader());
        mColorButtonIndex = in.readArrayList(Integer.class.getClassLoader());
        mBlurProgress = in.readArrayList(Integer.class.getClassLoader());
        mIsBlurMode = in.readArrayList(Boolean.class.getClassLoader());
        mIsStateChanged = in.readArrayList(Boolean.class.getClassLoader());
        mEffectRatioW = in.readArrayList(Float.class.getClassLoader());
        mEffectRatioH = in.readArrayList(Float.class.getClassLoader());
        mRelativeImgCenterPosX = in.readArrayList(Float.class.getClassLoader());
        mRelativeImgCenterPosY = in.readArrayList(Float.class.getClassLoader());
        mRelativeImgScaleX = in.readArrayList(Float.class.getClassLoader());
        mRelativeImgScaleY = in.readArrayList(Float.class.getClassLoader());
        mRelativeImgRotateAngle = in.readArrayList(Float.class.getClassLoader());

        ArrayList<float[]> regionMatrixValues = new ArrayList<>();
        for (int i = 0; i < mSize; i++) {
            // The array must be allocated with 9 slots before reading, because readFloatArray
            // fills the given array rather than sizing one.
            float[] matrix = new float[9];
            in.readFloatArray(matrix);
            regionMatrixValues.add(matrix);
        }
        mRegionMatrixValues = regionMatrixValues;

        mInitDoneScaleX = in.readArrayList(Float.class.getClassLoader());
        mInitDoneScaleY = in.readArrayList(Float.class.getClassLoader());
        mColor = in.readArrayList(Integer.class.getClassLoader());
    }

    /**
     * Appends one image with the default state. The same defaults appear in resetElement, resetAll
     * and initInfo, and all four must stay identical.
     */
    public void addElement(String imagePath) {
        mSize += 1;
        mImagePath.add(imagePath);
        mAimRatioX.add(0.5f);
        mAimRatioY.add(0.5f);
        mIsFitBtnSelected.add(false);
        mColorButtonIndex.add(-1);
        mBlurProgress.add(25);
        mIsBlurMode.add(false);
        mIsStateChanged.add(false);
        mEffectRatioW.add(0.0f);
        mEffectRatioH.add(0.0f);
        mRelativeImgCenterPosX.add(0.0f);
        mRelativeImgCenterPosY.add(0.0f);
        mRelativeImgScaleX.add(1.0f);
        mRelativeImgScaleY.add(1.0f);
        mRelativeImgRotateAngle.add(0.0f);
        // A new Matrix is the identity, so values become 1,0,0,0,1,0,0,0,1.
        Matrix m = new Matrix();
        float[] values = new float[9];
        m.getValues(values);
        mRegionMatrixValues.add(values);
        mInitDoneScaleX.add(1.0f);
        mInitDoneScaleY.add(1.0f);
        mColor.add(-1);
    }

    /**
     * Copies entry srcIndex of another instance onto position photoIndex here, overwriting it;
     * both indexes must already exist. mSize and the order mapping are unchanged. The matrix array
     * is shared, so changing its values in place alters both instances.
     */
    public void setElement(int photoIndex, int srcIndex, ImageEditorInfo imageEditorInfo) {
        mImagePath.set(photoIndex, imageEditorInfo.mImagePath.get(srcIndex));
        mAimRatioX.set(photoIndex, imageEditorInfo.mAimRatioX.get(srcIndex));
        mAimRatioY.set(photoIndex, imageEditorInfo.mAimRatioY.get(srcIndex));
        mIsFitBtnSelected.set(photoIndex, imageEditorInfo.mIsFitBtnSelected.get(srcIndex));
        mColorButtonIndex.set(photoIndex, imageEditorInfo.mColorButtonIndex.get(srcIndex));
        mBlurProgress.set(photoIndex, imageEditorInfo.mBlurProgress.get(srcIndex));
        mIsBlurMode.set(photoIndex, imageEditorInfo.mIsBlurMode.get(srcIndex));
        mIsStateChanged.set(photoIndex, imageEditorInfo.mIsStateChanged.get(srcIndex));
        mEffectRatioW.set(photoIndex, imageEditorInfo.mEffectRatioW.get(srcIndex));
        mEffectRatioH.set(photoIndex, imageEditorInfo.mEffectRatioH.get(srcIndex));
        mRelativeImgCenterPosX.set(photoIndex, imageEditorInfo.mRelativeImgCenterPosX.get(srcIndex));
        mRelativeImgCenterPosY.set(photoIndex, imageEditorInfo.mRelativeImgCenterPosY.get(srcIndex));
        mRelativeImgScaleX.set(photoIndex, imageEditorInfo.mRelativeImgScaleX.get(srcIndex));
        mRelativeImgScaleY.set(photoIndex, imageEditorInfo.mRelativeImgScaleY.get(srcIndex));
        mRelativeImgRotateAngle.set(photoIndex, imageEditorInfo.mRelativeImgRotateAngle.get(srcIndex));
        mRegionMatrixValues.set(photoIndex, imageEditorInfo.mRegionMatrixValues.get(srcIndex));
        mInitDoneScaleX.set(photoIndex, imageEditorInfo.mInitDoneScaleX.get(srcIndex));
        mInitDoneScaleY.set(photoIndex, imageEditorInfo.mInitDoneScaleY.get(srcIndex));
        mColor.set(photoIndex, imageEditorInfo.mColor.get(srcIndex));
    }

    /**
     * Drops the entry at photoIndex from every list and shifts later entries down by one. Because
     * the argument is an int, ArrayList.remove(int) removes by position even on the Integer lists,
     * not by matching a value.
     */
    public void removeElement(int photoIndex) {
        mImagePath.remove(photoIndex);
        mSize -= 1;
        mAimRatioX.remove(photoIndex);
        mAimRatioY.remove(photoIndex);
        mIsFitBtnSelected.remove(photoIndex);
        mColorButtonIndex.remove(photoIndex);
        mBlurProgress.remove(photoIndex);
        mIsBlurMode.remove(photoIndex);
        mIsStateChanged.remove(photoIndex);
        mEffectRatioW.remove(photoIndex);
        mEffectRatioH.remove(photoIndex);
        mRelativeImgCenterPosX.remove(photoIndex);
        mRelativeImgCenterPosY.remove(photoIndex);
        mRelativeImgScaleX.remove(photoIndex);
        mRelativeImgScaleY.remove(photoIndex);
        mRelativeImgRotateAngle.remove(photoIndex);
        mRegionMatrixValues.remove(photoIndex);
        mInitDoneScaleX.remove(photoIndex);
        mInitDoneScaleY.remove(photoIndex);
        mColor.remove(photoIndex);
    }

    /**
     * Restores the defaults at one existing position but keeps its image path. A fresh identity
     * array replaces the old matrix instead of overwriting it, so other holders of the old array
     * keep their values.
     */
    public void resetElement(int index) {
        mAimRatioX.set(index, 0.5f);
        mAimRatioY.set(index, 0.5f);
        mIsFitBtnSelected.set(index, false);
        mColorButtonIndex.set(index, -1);
        mBlurProgress.set(index, 25);
        mIsBlurMode.set(index, false);
        mIsStateChanged.set(index, false);
        mEffectRatioW.set(index, 0.0f);
        mEffectRatioH.set(index, 0.0f);
        mRelativeImgCenterPosX.set(index, 0.0f);
        mRelativeImgCenterPosY.set(index, 0.0f);
        mRelativeImgScaleX.set(index, 1.0f);
        mRelativeImgScaleY.set(index, 1.0f);
        mRelativeImgRotateAngle.set(index, 0.0f);
        Matrix m = new Matrix();
        float[] values = new float[9];
        m.getValues(values);
        mRegionMatrixValues.set(index, values);
        mInitDoneScaleX.set(index, 1.0f);
        mInitDoneScaleY.set(index, 1.0f);
        mColor.set(index, -1);
    }

    /**
     * Applies the same defaults as resetElement to positions 0 to mSize-1, keeping image paths and
     * the order mapping.
     */
    public void resetAll() {
        for (int i = 0; i < mSize; i++) {
            mAimRatioX.set(i, 0.5f);
            mAimRatioY.set(i, 0.5f);
            mIsFitBtnSelected.set(i, false);
            mColorButtonIndex.set(i, -1);
            mBlurProgress.set(i, 25);
            mIsBlurMode.set(i, false);
            mIsStateChanged.set(i, false);
            mEffectRatioW.set(i, 0.0f);
            mEffectRatioH.set(i, 0.0f);
            mRelativeImgCenterPosX.set(i, 0.0f);
            mRelativeImgCenterPosY.set(i, 0.0f);
            mRelativeImgScaleX.set(i, 1.0f);
            mRelativeImgScaleY.set(i, 1.0f);
            mRelativeImgRotateAngle.set(i, 0.0f);
            Matrix m = new Matrix();
            float[] values = new float[9];
            m.getValues(values);
            mRegionMatrixValues.set(i, values);
            mInitDoneScaleX.set(i, 1.0f);
            mInitDoneScaleY.set(i, 1.0f);
            mColor.set(i, -1);
        }
    }

    /**
     * Moves the entry at originPos to newPos and shifts the entries in between one step toward
     * originPos, as when dragging an item in a list. With entries a,b,c,d, originPos 1 and newPos
     * 3 give offset 2. The loop copies 2 onto 1, then 3 onto 2, and the saved b lands on 3, giving
     * a,c,d,b. originPos 3 and newPos 1 copy 2 onto 3, then 1 onto 2, giving a,d,b,c.
     */
    public void transferElement(int originPos, int newPos) {
        int offSet = newPos - originPos;

        // 如果選取的項目為目標, 則不用轉換
        if (offSet == 0)
            return;

        // 如果 origin 或 new 超出 size 則不用轉換
        if (originPos >= mSize || newPos >= mSize)
            return;

        // 暫存來源項目的資訊
        String tempImagePath = mImagePath.get(originPos);
        // Saving the entry first is needed because the first copy in either shift loop writes over
        // originPos.
        Float tempAimRatioX = mAimRatioX.get(originPos);
        Float tempAimRatioY = mAimRatioY.get(originPos);
        Boolean tempIsFitBtnSelected = mIsFitBtnSelected.get(originPos);
        Integer tempColorButtonIndex = mColorButtonIndex.get(originPos);
        Integer tempBlurProgress = mBlurProgress.get(originPos);
        Boolean tempIsBlurMode = mIsBlurMode.get(originPos);
        Boolean tempIsStateChanged = mIsStateChanged.get(originPos);
        Float tempEffectRatioW = mEffectRatioW.get(originPos);
        Float tempEffectRatioH = mEffectRatioH.get(originPos);
        Float tempRelativeImgCenterPosX = mRelativeImgCenterPosX.get(originPos);
        Float tempRelativeImgCenterPosY = mRelativeImgCenterPosY.get(originPos);
        Float tempRelativeImgScaleX = mRelativeImgScaleX.get(originPos);
        Float tempRelativeImgScaleY = mRelativeImgScaleY.get(originPos);
        Float tempRelativeImgRotateAngle = mRelativeImgRotateAngle.get(originPos);
        float[] tempRegionMatrixValues = mRegionMatrixValues.get(originPos);
        Float tempInitDoneScaleX = mInitDoneScaleX.get(originPos);
        Float tempInitDoneScaleY = mInitDoneScaleY.get(originPos);
        Integer tempColor = mColor.get(originPos);

        // Each step copies the neighbour one trend further along onto the current slot, walking
        // from originPos toward newPos, so every slot is read before it is overwritten.
        if (offSet > 0) {
            final int trend = 1;
            for (int i = 0; i < offSet; i += trend) {
                int indexA = originPos + i + trend;
                int indexB = originPos + i;
                copyAtoB(indexA, indexB);
            }
        } else {
            final int trend = -1;
            // i counts down to offSet+1, so exactly -offSet copies are made, the same count as in
            // the forward case.
            for (int i = 0; i > offSet; i += trend) {
                int indexA = originPos + i + trend;
                int indexB = originPos + i;
                copyAtoB(indexA, indexB);
            }
        }

        // The saved entry goes last into newPos, whose old value was already shifted one step
        // toward originPos.
        mImagePath.set(newPos, tempImagePath);
        mAimRatioX.set(newPos, tempAimRatioX);
        mAimRatioY.set(newPos, tempAimRatioY);
        mIsFitBtnSelected.set(newPos, tempIsFitBtnSelected);
        mColorButtonIndex.set(newPos, tempColorButtonIndex);
        mBlurProgress.set(newPos, tempBlurProgress);
        mIsBlurMode.set(newPos, tempIsBlurMode);
        mIsStateChanged.set(newPos, tempIsStateChanged);
        mEffectRatioW.set(newPos, tempEffectRatioW);
        mEffectRatioH.set(newPos, tempEffectRatioH);
        mRelativeImgCenterPosX.set(newPos, tempRelativeImgCenterPosX);
        mRelativeImgCenterPosY.set(newPos, tempRelativeImgCenterPosY);
        mRelativeImgScaleX.set(newPos, tempRelativeImgScaleX);
        mRelativeImgScaleY.set(newPos, tempRelativeImgScaleY);
        mRelativeImgRotateAngle.set(newPos, tempRelativeImgRotateAngle);
        mRegionMatrixValues.set(newPos, tempRegionMatrixValues);
        mInitDoneScaleX.set(newPos, tempInitDoneScaleX);
        mInitDoneScaleY.set(newPos, tempInitDoneScaleY);
        mColor.set(newPos, tempColor);
    }

    /**
     * Builds a separate instance in which all lists and the order mapping are cloned, so adding,
     * removing or setting entries on one does not affect the other. ArrayList.clone is shallow, so
     * each float[] matrix is shared between the two instances. The constructor is called with
     * isInit false, and every list it allocates is then replaced.
     */
    public ImageEditorInfo copy() {
        ImageEditorInfo cloneImageEditorInfo = new ImageEditorInfo(mSize, false, mOrderMappingElementList.clone(), (ArrayList<String>) mImagePath.clone());

        cloneImageEditorInfo.mAimRatioX = (ArrayList<Float>) mAimRatioX.clone();
        cloneImageEditorInfo.mAimRatioY = (ArrayList<Float>) mAimRatioY.clone();
        cloneImageEditorInfo.mIsFitBtnSelected = (ArrayList<Boolean>) mIsFitBtnSelected.clone();
        cloneImageEditorInfo.mColorButtonIndex = (ArrayList<Integer>) mColorButtonIndex.clone();
        cloneImageEditorInfo.mBlurProgress = (ArrayList<Integer>) mBlurProgress.clone();
        cloneImageEditorInfo.mIsBlurMode = (ArrayList<Boolean>) mIsBlurMode.clone();
        cloneImageEditorInfo.mIsStateChanged = (ArrayList<Boolean>) mIsStateChanged.clone();
        cloneImageEditorInfo.mEffectRatioW = (ArrayList<Float>) mEffectRatioW.clone();
        cloneImageEditorInfo.mEffectRatioH = (ArrayList<Float>) mEffectRatioH.clone();
        cloneImageEditorInfo.mRelativeImgCenterPosX = (ArrayList<Float>) mRelativeImgCenterPosX.clone();
        cloneImageEditorInfo.mRelativeImgCenterPosY = (ArrayList<Float>) mRelativeImgCenterPosY.clone();
        cloneImageEditorInfo.mRelativeImgScaleX = (ArrayList<Float>) mRelativeImgScaleX.clone();
        cloneImageEditorInfo.mRelativeImgScaleY = (ArrayList<Float>) mRelativeImgScaleY.clone();
        cloneImageEditorInfo.mRelativeImgRotateAngle = (ArrayList<Float>) mRelativeImgRotateAngle.clone();
        cloneImageEditorInfo.mRegionMatrixValues = (ArrayList<float[]>) mRegionMatrixValues.clone();
        cloneImageEditorInfo.mInitDoneScaleX = (ArrayList<Float>) mInitDoneScaleX.clone();
        cloneImageEditorInfo.mInitDoneScaleY = (ArrayList<Float>) mInitDoneScaleY.clone();
        cloneImageEditorInfo.mColor = (ArrayList<Integer>) mColor.clone();
        return cloneImageEditorInfo;
    }

    /**
     * Fills each list with mSize default entries. It is called only from the constructor, right
     * after the lists are created empty, so every list ends with length mSize.
     */
    private void initInfo() {
        for (int i = 0; i < mSize; i++) {
            mAimRatioX.add(0.5f);
            mAimRatioY.add(0.5f);
            mIsFitBtnSelected.add(false);
            mColorButtonIndex.add(-1);
            mBlurProgress.add(25);
            mIsBlurMode.add(false);
            mIsStateChanged.add(false);
            mEffectRatioW.add(0.0f);
            mEffectRatioH.add(0.0f);
            mRelativeImgCenterPosX.add(0.0f);
            mRelativeImgCenterPosY.add(0.0f);
            mRelativeImgScaleX.add(1.0f);
            mRelativeImgScaleY.add(1.0f);
            mRelativeImgRotateAngle.add(0.0f);
            Matrix m = new Matrix();
            float[] values = new float[9];
            m.getValues(values);
            mRegionMatrixValues.add(values);
            mInitDoneScaleX.add(1.0f);
            mInitDoneScaleY.add(1.0f);
            mColor.add(-1);
        }
    }

    /**
     * Overwrites position indexB with the entry at indexA in every list. indexA keeps its values,
     * and the matrix array is shared by both positions until one of them is replaced.
     */
    private void copyAtoB(int indexA, int indexB) {
        mImagePath.set(indexB, mImagePath.get(indexA));
        mAimRatioX.set(indexB, mAimRatioX.get(indexA));
        mAimRatioY.set(indexB, mAimRatioY.get(indexA));
        mIsFitBtnSelected.set(indexB, mIsFitBtnSelected.get(indexA));
        mColorButtonIndex.set(indexB, mColorButtonIndex.get(indexA));
        mBlurProgress.set(indexB, mBlurProgress.get(indexA));
        mIsBlurMode.set(indexB, mIsBlurMode.get(indexA));
        mIsStateChanged.set(indexB, mIsStateChanged.get(indexA));
        mEffectRatioW.set(indexB, mEffectRatioW.get(indexA));
        mEffectRatioH.set(indexB, mEffectRatioH.get(indexA));
        mRelativeImgCenterPosX.set(indexB, mRelativeImgCenterPosX.get(indexA));
        mRelativeImgCenterPosY.set(indexB, mRelativeImgCenterPosY.get(indexA));
        mRelativeImgScaleX.set(indexB, mRelativeImgScaleX.get(indexA));
        mRelativeImgScaleY.set(indexB, mRelativeImgScaleY.get(indexA));
        mRelativeImgRotateAngle.set(indexB, mRelativeImgRotateAngle.get(indexA));
        mRegionMatrixValues.set(indexB, mRegionMatrixValues.get(indexA));
        mInitDoneScaleX.set(indexB, mInitDoneScaleX.get(indexA));
        mInitDoneScaleY.set(indexB, mInitDoneScaleY.get(indexA));
        mColor.set(indexB, mColor.get(indexA));
    }

    /**
     * Empties every list and the order mapping and sets mSize to 0. Because the public constructor
     * keeps the caller's image path list and mapping objects, those are emptied for the caller as
     * well.
     */
    public void clearImageEditorInfo() {
        mSize = 0;
        mImagePath.clear();
        mOrderMappingElementList.clear();
        mAimRatioX.clear();
        mAimRatioY.clear();
        mIsFitBtnSelected.clear();
        mColorButtonIndex.clear();
        mBlurProgress.clear();
        mIsBlurMode.clear();
        mIsStateChanged.clear();
        mEffectRatioW.clear();
        mEffectRatioH.clear();
        mRelativeImgCenterPosX.clear();
        mRelativeImgCenterPosY.clear();
        mRelativeImgScaleX.clear();
        mRelativeImgScaleY.clear();
        mRelativeImgRotateAngle.clear();
        mRegionMatrixValues.clear();
        mInitDoneScaleX.clear();
        mInitDoneScaleY.clear();
        mColor.clear();
    }
}
