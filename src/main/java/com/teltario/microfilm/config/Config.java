/*
 * Converts between Android JsonReader and JsonWriter streams and the arrays, lists and script
 * objects of a saved script. Generic helpers read, and for most types also write, int, float,
 * double, boolean, long and String arrays or lists, plus a float[][] stored as a JSON object of
 * arrays. The load methods build one WordCard, SubTitle, Slogan, Border or Sticker from a JSON
 * object by matching member names. The matching read methods walk a container object, skip its
 * Count member and load every other member in document order. readEffect instead returns a
 * SparseArray mapping fixed integer slots to loosely typed values, and mActivity is handed to each
 * new WordCard and SubTitle.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.SparseArray;

import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.WordCard;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Every method is protected and non-static, and the load methods read mActivity, so they are meant
 * to be called on an instance of this class or of a subclass.
 */
public class Config {
    /**
     * Passed into each WordCard and SubTitle constructor by loadWordCard and loadSubTitle; no
     * method here assigns it, so it holds whatever value was set before those loads run.
     */
    protected Activity mActivity;

    /**
     * Reads a JSON array of integers such as [3, 0, 255] into int[]{3, 0, 255}, and an empty array
     * yields a zero-length array rather than null. Values are buffered in a boxed list first
     * because the length is unknown until endArray. A fractional element such as 1.5 makes nextInt
     * throw rather than truncate.
     */
    protected int[] readIntegerArray(JsonReader mReader) throws IOException {
        final ArrayList<Integer> mList = new ArrayList();
        mReader.beginArray();
        while(mReader.hasNext()) {
            mList.add(mReader.nextInt());
        }
        mReader.endArray();
        // Unboxing here cannot meet a null, because nextInt only ever returned primitives into the
        // list.
        final int[] mArray = new int[mList.size()];
        for(int i = 0; i < mList.size(); i++) {
            mArray[i] = mList.get(i);
        }
        return mArray;
    }

    /**
     * Writes every element in index order as a JSON array, the inverse of readIntegerArray. mArray
     * must be non-null because its length is read, and an empty array writes [].
     */
    protected void writeIntegerArray(JsonWriter mWriter,
            int[] mArray) throws IOException {
        mWriter.beginArray();
        for(int i = 0; i < mArray.length; i++) {
            mWriter.value(mArray[i]);
        }
        mWriter.endArray();
    }

    /**
     * Buffers like readIntegerArray, but each number is read as a double and narrowed to float.
     * Precision beyond float is lost, so 0.1 in the JSON comes back as the nearest float, and an
     * integer such as 2 is accepted and becomes 2.0f.
     */
    protected float[] readFloatArray(JsonReader mReader) throws IOException {
        final ArrayList<Float> mList = new ArrayList();
        mReader.beginArray();
        while(mReader.hasNext()) {
            mList.add((float) mReader.nextDouble());
        }
        mReader.endArray();
        final float[] mArray = new float[mList.size()];
        for(int i = 0; i < mList.size(); i++) {
            mArray[i] = mList.get(i);
        }
        return mArray;
    }

    /**
     * Each float is widened to double on its way to JsonWriter.value, so the digits written can be
     * longer than the float's own text. readFloatArray narrows them back to the same float, so a
     * round trip keeps the value.
     */
    protected void writeFloatArray(JsonWriter mWriter, float[] mArray) throws IOException {
        mWriter.beginArray();
        for(int i = 0; i < mArray.length; i++) {
            mWriter.value(mArray[i]);
        }
        mWriter.endArray();
    }

    /**
     * Like readFloatArray, but keeps full double precision with no narrowing; an empty JSON array
     * gives a zero-length result.
     */
    protected double[] readDoubleArray(JsonReader reader) throws IOException {
        final ArrayList<Double> list = new ArrayList();
        reader.beginArray();
        while(reader.hasNext()) {
            list.add(reader.nextDouble());
        }
        reader.endArray();
        final double[] mArray = new double[list.size()];
        for(int i = 0; i < list.size(); i++) {
            mArray[i] = list.get(i);
        }
        return mArray;
    }

    /**
     * Reads a JSON object whose values are float arrays or null, e.g. {"0":[1,2],"1":null,"2":[]}
     * becomes {{1f,2f}, null, {}}. Member names are read and discarded, and the row index comes
     * only from document order, so {"b":[1],"a":[2]} gives {{1f},{2f}}. writeDoubleFloatArray
     * writes the names "0", "1" and so on, so a round trip keeps each row in place.
     */
    protected float[][] readDoubleFloatArray(JsonReader mReader) throws IOException {
        // Keys are the consecutive counts 0..n-1, so size() equals the number of members and
        // get(i) returns row i. A put with a null value still stores an entry, which keeps null
        // rows counted.
        final SparseArray<float[]> mList = new SparseArray<float[]>();
        int mCount = 0;
        mReader.beginObject();
        while(mReader.hasNext()) {
            // The name has to be consumed before the value, otherwise peek would report a NAME
            // token rather than the value's type.
            mReader.nextName();
            // A null row is checked first because readFloatArray would fail at beginArray on a
            // NULL token; nextNull then consumes it.
            if(mReader.peek() == JsonToken.NULL) {
                mList.put(mCount, null);
                mReader.nextNull();
            } else {
                mList.put(mCount, readFloatArray(mReader));
            }
            mCount++;
        }
        mReader.endObject();
        // Only the outer array is allocated here; each row is the array readFloatArray returned,
        // or null.
        final float[][] mArray = new float[mList.size()][];
        for(int i = 0; i < mList.size(); i++) {
            mArray[i] = mList.get(i);
        }
        return mArray;
    }

    /**
     * Inverse of readDoubleFloatArray: writes an object whose member names are the row indices as
     * strings, with "" + i turning 2 into "2". Null rows become JSON null, and the outer array
     * itself must be non-null. An empty outer array writes {}, which reads back as a zero-length
     * float[][].
     */
    protected void writeDoubleFloatArray(JsonWriter mWriter, float[][] mArray) throws IOException {
        mWriter.beginObject();
        for(int i = 0; i < mArray.length; i++) {
            mWriter.name("" + i);
            if(mArray[i] == null) {
                mWriter.nullValue();
            } else {
                writeFloatArray(mWriter, mArray[i]);
            }
        }
        mWriter.endObject();
    }

    /**
     * Reads a JSON array of true and false values into boolean[], buffering as readIntegerArray
     * does. An empty array gives length 0, and a non-boolean element makes nextBoolean throw.
     */
    protected boolean[] readBooleanArray(JsonReader mReader) throws IOException {
        final ArrayList<Boolean> mList = new ArrayList();
        mReader.beginArray();
        while(mReader.hasNext()) {
            mList.add(mReader.nextBoolean());
        }
        mReader.endArray();
        final boolean[] mArray = new boolean[mList.size()];
        for(int i = 0; i < mList.size(); i++) {
            mArray[i] = mList.get(i);
        }
        return mArray;
    }

    /**
     * Returns the booleans as a new ArrayList that the caller owns and may change, in document
     * order; unlike readBooleanArray, nothing is copied into a primitive array.
     */
    protected ArrayList<Boolean> readBooleanArrayList(JsonReader mReader) throws IOException {
        final ArrayList<Boolean> mBoolean = new ArrayList();
        mReader.beginArray();
        while(mReader.hasNext()) {
            mBoolean.add(mReader.nextBoolean());
        }
        mReader.endArray();
        return mBoolean;
    }

    /**
     * Writes each element in list order as a JSON array, the inverse of readBooleanArrayList.
     * mArrayList must be non-null, and an empty list writes [].
     */
    protected void writeBooleanArrayList(JsonWriter mWriter,
            ArrayList<Boolean> mArrayList) throws IOException {
        mWriter.beginArray();
        for(int i = 0; i < mArrayList.size(); i++) {
            mWriter.value(mArrayList.get(i));
        }
        mWriter.endArray();
    }

    /**
     * Integer counterpart of readBooleanArrayList: returns a fresh mutable list in document order,
     * and a fractional number makes nextInt throw.
     */
    protected ArrayList<Integer> readIntegerArrayList(JsonReader mReader) throws IOException {
        final ArrayList<Integer> mInteger = new ArrayList();
        mReader.beginArray();
        while(mReader.hasNext()) {
            mInteger.add(mReader.nextInt());
        }
        mReader.endArray();
        return mInteger;
    }

    /**
     * Writes the list as a JSON array in index order, the inverse of readIntegerArrayList; the
     * list must be non-null.
     */
    protected void writeIntegerArrayList(JsonWriter mWriter,
            ArrayList<Integer> mArrayList) throws IOException {
        mWriter.beginArray();
        for(int i = 0; i < mArrayList.size(); i++) {
            mWriter.value(mArrayList.get(i));
        }
        mWriter.endArray();
    }

    /**
     * Reads 64-bit integers, so an integral value beyond the int range, such as 5000000000, is
     * kept exactly.
     */
    protected ArrayList<Long> readLongArrayList(JsonReader mReader) throws IOException {
        final ArrayList<Long> mArray = new ArrayList();
        mReader.beginArray();
        while(mReader.hasNext()) {
            mArray.add(mReader.nextLong());
        }
        mReader.endArray();
        return mArray;
    }

    /**
     * Inverse of readLongArrayList: writes the elements in index order from a non-null list.
     */
    protected void writeLongArrayList(JsonWriter mWriter,
            ArrayList<Long> mArrayList) throws IOException {
        mWriter.beginArray();
        for(int i = 0; i < mArrayList.size(); i++) {
            mWriter.value(mArrayList.get(i));
        }
        mWriter.endArray();
    }

    /**
     * Narrows each double to float just as readFloatArray does, but returns a mutable boxed list
     * instead of a primitive array.
     */
    protected ArrayList<Float> readFloatArrayList(JsonReader mReader) throws IOException {
        final ArrayList<Float> mFloat = new ArrayList();
        mReader.beginArray();
        while(mReader.hasNext()) {
            mFloat.add((float) mReader.nextDouble());
        }
        mReader.endArray();
        return mFloat;
    }

    /**
     * Inverse of readFloatArrayList: writes the elements in list order from a non-null list.
     */
    protected void writeFloatArrayList(JsonWriter mWriter,
            ArrayList<Float> mArrayList) throws IOException {
        mWriter.beginArray();
        for(int i = 0; i < mArrayList.size(); i++) {
            mWriter.value(mArrayList.get(i));
        }
        mWriter.endArray();
    }

    /**
     * Reads strings in document order into a new mutable list. JsonReader.nextString also accepts
     * a number and returns its text, so [1, "a"] yields ["1", "a"].
     */
    protected ArrayList<String> readStringArrayList(JsonReader mReader) throws IOException {
        final ArrayList<String> mString = new ArrayList();
        mReader.beginArray();
        while(mReader.hasNext()) {
            final String string = mReader.nextString();
            mString.add(string);
        }
        mReader.endArray();
        return mString;
    }

    /**
     * Writes each string in list order as a JSON array, the inverse of readStringArrayList.
     */
    protected void writeStringArrayList(JsonWriter mWriter,
            ArrayList<String> mArrayList) throws IOException {
        mWriter.beginArray();
        for(int i = 0; i < mArrayList.size(); i++) {
            mWriter.value(mArrayList.get(i));
        }
        mWriter.endArray();
    }

    /**
     * Builds one WordCard from a JSON object by matching member names case-sensitively. Members
     * may come in any order, an absent member leaves the WordCard's own initial value in place,
     * and a repeated name overwrites the earlier value. Color members go through readIntegerArray,
     * so each is stored as a fresh int[] of whatever length the JSON holds.
     */
    protected WordCard loadWordCard(JsonReader mReader) throws IOException {
        // The card is created with the shared mActivity before any member is read; if parsing
        // throws part way through, the partly filled card is never returned.
        final WordCard mWordCard = new WordCard(mActivity);
        mReader.beginObject();
        // An unknown name reaches the final else, whose skipValue consumes the whole value, nested
        // arrays and objects included, so the reader stays aligned at the next name.
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("String")) {
                mWordCard.mString = readStringArrayList(mReader);
            } else if(name.equals("FontType")) {
                // FontType is read as a long and stored in mTypeface; a fractional value makes
                // nextLong throw.
                mWordCard.mTypeface = mReader.nextLong();
            } else if(name.equals("FontSize")) {
                mWordCard.mFontSize = mReader.nextInt();
            } else if(name.equals("Align")) {
                mWordCard.mAlign = mReader.nextInt();
            } else if(name.equals("CanEdit")) {
                mWordCard.mCanEdit = mReader.nextBoolean();
            } else if(name.equals("ScaleX")) {
                // A scalar float field is read as a double and narrowed: 1.25 becomes exactly
                // 1.25f, while 0.3 becomes the nearest float.
                mWordCard.mScaleX = (float) mReader.nextDouble();
            } else if(name.equals("StringColorA")) {
                mWordCard.mStringColorA = readIntegerArray(mReader);
            } else if(name.equals("StringColorB")) {
                mWordCard.mStringColorB = readIntegerArray(mReader);
            } else if(name.equals("Rotate")) {
                mWordCard.mRotate = (float) mReader.nextDouble();
            } else if(name.equals("BGColorSet")) {
                mWordCard.mBGColorSet = mReader.nextBoolean();
            } else if(name.equals("BGColor")) {
                mWordCard.mBGColor = readIntegerArray(mReader);
            } else if(name.equals("IsDateString")) {
                mWordCard.mIsDateString = mReader.nextBoolean();
            } else if(name.equals("DateStringType")) {
                mWordCard.mDateStringType = mReader.nextInt();
            } else if(name.equals("BeltAlpha")) {
                mWordCard.mBeltAlpha = mReader.nextInt();
            } else if(name.equals("BeltHeight")) {
                mWordCard.mBeltHeight = (float) mReader.nextDouble();
            } else if(name.equals("BeltColor")) {
                mWordCard.mBeltColor = readIntegerArray(mReader);
            } else {
                // Warn: try to avoid unsupported format or unexpected situation
                mReader.skipValue();
            }
        }
        // Matches the beginObject above, leaving the reader just past this card's closing brace so
        // the caller's loop can continue.
        mReader.endObject();
        return mWordCard;
    }

    /**
     * Reads a container object such as {"Count":2,"0":{...},"1":{...}} into a list of WordCards in
     * document order. The list size is the number of members other than Count, so a Count that
     * disagrees, say 3 with two cards, changes nothing. No other member name is inspected, and
     * both {} and {"Count":0} yield an empty list.
     */
    protected ArrayList<WordCard> readWordCard(JsonReader mReader) throws IOException {
        final ArrayList<WordCard> mWordCard = new ArrayList();
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            // Count is passed to skipValue rather than read, so a value of any JSON type there is
            // accepted.
            if(name.equals("Count")) {
                mReader.skipValue();
            } else {
                // Every member other than Count must hold an object, otherwise beginObject inside
                // loadWordCard throws.
                mWordCard.add(loadWordCard(mReader));
            }
        }
        mReader.endObject();
        return mWordCard;
    }

    /**
     * Follows the same matching rules as loadWordCard, with more members: timing values, Start and
     * End float arrays for position, angle, scale and alpha, and shadow and sticker settings.
     * StartRotateAxis and EndRotateAxis go through readDoubleFloatArray, so their rows are ordered
     * by member position, not by member name.
     */
    protected SubTitle loadSubTitle(JsonReader mReader) throws IOException {
        // As with WordCard, the SubTitle receives the shared mActivity, and any member missing
        // from the JSON keeps the value the constructor gave it.
        final SubTitle mSubTitle = new SubTitle(mActivity);
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("String")) {
                mSubTitle.mString = readStringArrayList(mReader);
            } else if(name.equals("FontType")) {
                mSubTitle.mTypeface = mReader.nextLong();
            } else if(name.equals("FontSize")) {
                mSubTitle.mFontSize = mReader.nextInt();
            } else if(name.equals("Align")) {
                mSubTitle.mAlign = mReader.nextInt();
            } else if(name.equals("CanEdit")) {
                mSubTitle.mCanEdit = mReader.nextBoolean();
            } else if(name.equals("ScaleX")) {
                mSubTitle.mScaleX = (float) mReader.nextDouble();
            } else if(name.equals("StringColorA")) {
                mSubTitle.mStringColorA = readIntegerArray(mReader);
            } else if(name.equals("StringColorB")) {
                mSubTitle.mStringColorB = readIntegerArray(mReader);
            } else if(name.equals("Rotate")) {
                mSubTitle.mRotate = (float) mReader.nextDouble();
            } else if(name.equals("TimeShow")) {
                mSubTitle.mTimeShow = mReader.nextInt();
            } else if(name.equals("Duration")) {
                mSubTitle.mDuration = readIntegerArray(mReader);
            } else if(name.equals("StartPosX")) {
                mSubTitle.mStartPosX = readFloatArray(mReader);
            } else if(name.equals("EndPosX")) {
                mSubTitle.mEndPosX = readFloatArray(mReader);
            } else if(name.equals("StartPosY")) {
                mSubTitle.mStartPosY = readFloatArray(mReader);
            } else if(name.equals("EndPosY")) {
                mSubTitle.mEndPosY = readFloatArray(mReader);
            } else if(name.equals("StartAngle")) {
                mSubTitle.mStartAngle = readFloatArray(mReader);
            } else if(name.equals("EndAngle")) {
                mSubTitle.mEndAngle = readFloatArray(mReader);
            } else if(name.equals("StartScale")) {
                mSubTitle.mStartScale = readFloatArray(mReader);
            } else if(name.equals("EndScale")) {
                mSubTitle.mEndScale = readFloatArray(mReader);
            } else if(name.equals("StartAlpha")) {
                mSubTitle.mStartAlpha = readFloatArray(mReader);
            } else if(name.equals("EndAlpha")) {
                mSubTitle.mEndAlpha = readFloatArray(mReader);
            } else if(name.equals("SType")) {
                mSubTitle.mSType = readIntegerArray(mReader);
            } else if(name.equals("RType")) {
                mSubTitle.mRType = readIntegerArray(mReader);
            } else if(name.equals("Util")) {
                mSubTitle.mUtil = readIntegerArray(mReader);
            } else if(name.equals("Trans")) {
                // Trans is the one boolean array in a subtitle and is read into a primitive
                // boolean[].
                mSubTitle.mTrans = readBooleanArray(mReader);
            } else if(name.equals("IncludeSticker")) {
                mSubTitle.mIncludeSticker = mReader.nextBoolean();
            } else if(name.equals("StickerPos")) {
                mSubTitle.mStickerPos = mReader.nextInt();
            } else if(name.equals("StickerID")) {
                // StickerID is read as a 64-bit long, while StickerPos above is a plain int.
                mSubTitle.mStickerID = mReader.nextLong();
            } else if(name.equals("ShowShadow")) {
                mSubTitle.mShowShadow = mReader.nextBoolean();
            } else if(name.equals("ShadowRadius")) {
                mSubTitle.mShadowRadius = (float) mReader.nextDouble();
            } else if(name.equals("ShadowX")) {
                mSubTitle.mShadowX = (float) mReader.nextDouble();
            } else if(name.equals("ShadowY")) {
                mSubTitle.mShadowY = (float) mReader.nextDouble();
            } else if(name.equals("ShadowColor")) {
                mSubTitle.mShadowColor = readIntegerArray(mReader);
            } else if(name.equals("IsDateString")) {
                mSubTitle.mIsDateString = mReader.nextBoolean();
            } else if(name.equals("DateStringType")) {
                mSubTitle.mDateStringType = mReader.nextInt();
            } else if(name.equals("IsSpecial")) {
                mSubTitle.mIsSpecial = mReader.nextBoolean();
            } else if(name.equals("Sleep")) {
                mSubTitle.mSleep = mReader.nextInt();
            } else if(name.equals("StartRotateAxis")) {
                mSubTitle.mStartRAXIS = readDoubleFloatArray(mReader);
            } else if(name.equals("EndRotateAxis")) {
                mSubTitle.mEndRAXIS = readDoubleFloatArray(mReader);
            } else {
                // Warn: try to avoid unsupported format or unexpected situation
                mReader.skipValue();
            }
        }
        mReader.endObject();
        return mSubTitle;
    }

    /**
     * Follows the container rules of readWordCard: Count is skipped and every other member is
     * loaded as a SubTitle in document order, whatever its name.
     */
    protected ArrayList<SubTitle> readSubTitle(JsonReader mReader) throws IOException {
        final ArrayList<SubTitle> mSubTitle = new ArrayList();
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("Count")) {
                mReader.skipValue();
            } else {
                mSubTitle.add(loadSubTitle(mReader));
            }
        }
        mReader.endObject();
        return mSubTitle;
    }

    /**
     * Creates the Slogan without mActivity. StringColor is a single integer array, unlike the
     * StringColorA and StringColorB pair of WordCard and SubTitle. The Text, Date and Line
     * animation members are integer arrays, while StartAnimation is a single int. Unknown members
     * are skipped as in loadWordCard.
     */
    protected Slogan loadSlogan(JsonReader mReader) throws IOException {
        final Slogan mSlogan = new Slogan();
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("FontType")) {
                mSlogan.mTypeface = mReader.nextLong();
            } else if(name.equals("FontSize")) {
                mSlogan.mFontSize = mReader.nextInt();
            } else if(name.equals("LogoSize")) {
                mSlogan.mLogoSize = mReader.nextInt();
            } else if(name.equals("ScaleX")) {
                mSlogan.mScaleX = (float) mReader.nextDouble();
            } else if(name.equals("StringColor")) {
                mSlogan.mStringColor = readIntegerArray(mReader);
            } else if(name.equals("Duration")) {
                mSlogan.mDuration = readIntegerArray(mReader);
            } else if(name.equals("StartPosX")) {
                mSlogan.mStartPosX = readFloatArray(mReader);
            } else if(name.equals("EndPosX")) {
                mSlogan.mEndPosX = readFloatArray(mReader);
            } else if(name.equals("StartPosY")) {
                mSlogan.mStartPosY = readFloatArray(mReader);
            } else if(name.equals("EndPosY")) {
                mSlogan.mEndPosY = readFloatArray(mReader);
            } else if(name.equals("StartAngle")) {
                mSlogan.mStartAngle = readFloatArray(mReader);
            } else if(name.equals("EndAngle")) {
                mSlogan.mEndAngle = readFloatArray(mReader);
            } else if(name.equals("StartScale")) {
                mSlogan.mStartScale = readFloatArray(mReader);
            } else if(name.equals("EndScale")) {
                mSlogan.mEndScale = readFloatArray(mReader);
            } else if(name.equals("StartAlpha")) {
                mSlogan.mStartAlpha = readFloatArray(mReader);
            } else if(name.equals("EndAlpha")) {
                mSlogan.mEndAlpha = readFloatArray(mReader);
            } else if(name.equals("SType")) {
                mSlogan.mSType = readIntegerArray(mReader);
            } else if(name.equals("RType")) {
                mSlogan.mRType = readIntegerArray(mReader);
            } else if(name.equals("Util")) {
                mSlogan.mUtil = readIntegerArray(mReader);
            } else if(name.equals("SloganType")) {
                mSlogan.mSloganType = mReader.nextInt();
            } else if(name.equals("TextAnimation")) {
                mSlogan.mTextAnimation = readIntegerArray(mReader);
            } else if(name.equals("DateAnimation")) {
                mSlogan.mDateAnimation = readIntegerArray(mReader);
            } else if(name.equals("LineAnimation")) {
                mSlogan.mLineAnimation = readIntegerArray(mReader);
            } else if(name.equals("StartAnimation")) {
                mSlogan.mStartAnimation = mReader.nextInt();
            } else if(name.equals("StartRotateAxis")) {
                mSlogan.mStartRAXIS = readDoubleFloatArray(mReader);
            } else if(name.equals("EndRotateAxis")) {
                mSlogan.mEndRAXIS = readDoubleFloatArray(mReader);
            } else {
                // Warn: try to avoid unsupported format or unexpected situation
                mReader.skipValue();
            }
        }
        mReader.endObject();
        return mSlogan;
    }

    /**
     * Container reader for slogans, with the same Count skipping and order-based loading as
     * readWordCard.
     */
    protected ArrayList<Slogan> readSlogan(JsonReader mReader) throws IOException {
        final ArrayList<Slogan> mSlogan = new ArrayList();
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("Count")) {
                mReader.skipValue();
            } else {
                mSlogan.add(loadSlogan(mReader));
            }
        }
        mReader.endObject();
        return mSlogan;
    }

    /**
     * Border maps only an ID, timing values and Start and End arrays for alpha and scale. Any
     * other member, such as a position or an angle, goes to skipValue.
     */
    protected Border loadBorder(JsonReader mReader) throws IOException {
        final Border mBorder = new Border();
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("BorderID")) {
                mBorder.mBorderID = mReader.nextLong();
            } else if(name.equals("TimeShow")) {
                mBorder.mTimeShow = mReader.nextInt();
            } else if(name.equals("Duration")) {
                mBorder.mDuration = readIntegerArray(mReader);
            } else if(name.equals("StartAlpha")) {
                mBorder.mStartAlpha = readFloatArray(mReader);
            } else if(name.equals("EndAlpha")) {
                mBorder.mEndAlpha = readFloatArray(mReader);
            } else if(name.equals("StartScale")) {
                mBorder.mStartScale = readFloatArray(mReader);
            } else if(name.equals("EndScale")) {
                mBorder.mEndScale = readFloatArray(mReader);
            } else if(name.equals("Sleep")) {
                mBorder.mSleep = mReader.nextInt();
            } else {
                // Warn: try to avoid unsupported format or unexpected situation
                mReader.skipValue();
            }
        }
        mReader.endObject();
        return mBorder;
    }

    /**
     * Follows the same container rules: Count is ignored and every other member is parsed with
     * loadBorder.
     */
    protected ArrayList<Border> readBorder(JsonReader mReader) throws IOException {
        final ArrayList<Border> mBorder = new ArrayList();
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("Count")) {
                mReader.skipValue();
            } else {
                mBorder.add(loadBorder(mReader));
            }
        }
        mReader.endObject();
        return mBorder;
    }

    /**
     * Sticker reads the same position, angle, scale, alpha and SType, RType and Util members as
     * SubTitle, plus IsSpecial and the float[][] rotate-axis pair. It has no text or shadow fields
     * and is created without mActivity.
     */
    protected Sticker loadSticker(JsonReader mReader) throws IOException {
        final Sticker mSticker = new Sticker();
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("StickerID")) {
                mSticker.mStickerID = mReader.nextLong();
            } else if(name.equals("TimeShow")) {
                mSticker.mTimeShow = mReader.nextInt();
            } else if(name.equals("IsSpecial")) {
                mSticker.mIsSpecial = mReader.nextBoolean();
            } else if(name.equals("Duration")) {
                mSticker.mDuration = readIntegerArray(mReader);
            } else if(name.equals("StartPosX")) {
                mSticker.mStartPosX = readFloatArray(mReader);
            } else if(name.equals("EndPosX")) {
                mSticker.mEndPosX = readFloatArray(mReader);
            } else if(name.equals("StartPosY")) {
                mSticker.mStartPosY = readFloatArray(mReader);
            } else if(name.equals("EndPosY")) {
                mSticker.mEndPosY = readFloatArray(mReader);
            } else if(name.equals("StartAngle")) {
                mSticker.mStartAngle = readFloatArray(mReader);
            } else if(name.equals("EndAngle")) {
                mSticker.mEndAngle = readFloatArray(mReader);
            } else if(name.equals("StartScale")) {
                mSticker.mStartScale = readFloatArray(mReader);
            } else if(name.equals("EndScale")) {
                mSticker.mEndScale = readFloatArray(mReader);
            } else if(name.equals("StartAlpha")) {
                mSticker.mStartAlpha = readFloatArray(mReader);
            } else if(name.equals("EndAlpha")) {
                mSticker.mEndAlpha = readFloatArray(mReader);
            } else if(name.equals("SType")) {
                mSticker.mSType = readIntegerArray(mReader);
            } else if(name.equals("RType")) {
                mSticker.mRType = readIntegerArray(mReader);
            } else if(name.equals("Util")) {
                mSticker.mUtil = readIntegerArray(mReader);
            } else if(name.equals("Sleep")) {
                mSticker.mSleep = mReader.nextInt();
            } else if(name.equals("StartRotateAxis")) {
                mSticker.mStartRAXIS = readDoubleFloatArray(mReader);
            } else if(name.equals("EndRotateAxis")) {
                mSticker.mEndRAXIS = readDoubleFloatArray(mReader);
            } else {
                // Warn: try to avoid unsupported format or unexpected situation
                mReader.skipValue();
            }
        }
        mReader.endObject();
        return mSticker;
    }

    /**
     * Count is skipped, and the remaining members become Stickers in document order.
     */
    protected ArrayList<Sticker> readSticker(JsonReader mReader) throws IOException {
        final ArrayList<Sticker> mSticker = new ArrayList();
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("Count")) {
                mReader.skipValue();
            } else {
                mSticker.add(loadSticker(mReader));
            }
        }
        mReader.endObject();
        return mSticker;
    }

    /**
     * Reads an effect object into a SparseArray keyed by fixed slot numbers instead of a typed
     * class, and the value's type depends on the key. Keys 0, 2, 5, 9, 10 and 33 hold Integer; 1,
     * 4, 8, 26, 27 and 29 hold int[]; 6 and 7 hold boolean[]; 11, 30, 34 and 37 hold Boolean. Keys
     * 12-15 and 18-23 hold float[], 24 and 25 hold Float, and 16, 31, 32, 35 and 36 hold
     * float[][]. Callers must cast each value according to its key.
     */
    protected SparseArray<Object> readEffect(JsonReader mReader) throws IOException {
        // A key is present only when its member appeared in the JSON, so get returns null for an
        // absent member, and a repeated member replaces the earlier value under the same key.
        final SparseArray<Object> mSparse = new SparseArray();
        mReader.beginObject();
        while(mReader.hasNext()) {
            final String name = mReader.nextName();
            if(name.equals("EffectType")) {
                // The int from nextInt is autoboxed to Integer when stored.
                mSparse.put(0, mReader.nextInt());
            } else if(name.equals("Duration")) {
                mSparse.put(1, readIntegerArray(mReader));
            } else if(name.equals("Sleep")) {
                mSparse.put(2, mReader.nextInt());
            } else if(name.equals("Shader")) {
                mSparse.put(4, readIntegerArray(mReader));
            } else if(name.equals("ItemIndex")) {
                mSparse.put(5, mReader.nextInt());
            } else if(name.equals("Transition")) {
                mSparse.put(6, readBooleanArray(mReader));
            } else if(name.equals("BackGroundSet")) {
                mSparse.put(7, readBooleanArray(mReader));
            } else if(name.equals("Util")) {
                mSparse.put(8, readIntegerArray(mReader));
            } else if(name.equals("ConvertType")) {
                mSparse.put(9, mReader.nextInt());
            } else if(name.equals("ConvertSize")) {
                mSparse.put(10, mReader.nextInt());
            } else if(name.equals("IsInCount")) {
                mSparse.put(11, mReader.nextBoolean());
            } else if(name.equals("StartPosX")) {
                mSparse.put(12, readFloatArray(mReader));
            } else if(name.equals("EndPosX")) {
                mSparse.put(13, readFloatArray(mReader));
            } else if(name.equals("StartPosY")) {
                mSparse.put(14, readFloatArray(mReader));
            } else if(name.equals("EndPosY")) {
                mSparse.put(15, readFloatArray(mReader));
            } else if(name.equals("StartScale")) {
                mSparse.put(18, readFloatArray(mReader));
            } else if(name.equals("EndScale")) {
                mSparse.put(19, readFloatArray(mReader));
            } else if(name.equals("StartAlpha")) {
                mSparse.put(20, readFloatArray(mReader));
            } else if(name.equals("EndAlpha")) {
                mSparse.put(21, readFloatArray(mReader));
            } else if(name.equals("StartRotate")) {
                mSparse.put(22, readFloatArray(mReader));
            } else if(name.equals("EndRotate")) {
                mSparse.put(23, readFloatArray(mReader));
            } else if(name.equals("WRatio")) {
                // The value is narrowed to float before boxing, so get(24) returns a Float, not a
                // Double, and a cast to Double would throw ClassCastException.
                mSparse.put(24, (float) mReader.nextDouble());
            } else if(name.equals("HRatio")) {
                mSparse.put(25, (float) mReader.nextDouble());
            } else if(name.equals("ShowRange")) {
                // ShowRange takes key 16 even though it is handled after key 25: the slot number
                // identifies each value, not the order of these branches.
                mSparse.put(16, readDoubleFloatArray(mReader));
            } else if(name.equals("Mask")) {
                mSparse.put(26, readIntegerArray(mReader));
            } else if(name.equals("RotateType")) {
                mSparse.put(27, readIntegerArray(mReader));
            } else if(name.equals("Bound")) {
                mSparse.put(29, readIntegerArray(mReader));
            } else if(name.equals("InfoString")) {
                mSparse.put(30, mReader.nextBoolean());
            } else if(name.equals("FilterColor")) {
                mSparse.put(31, readDoubleFloatArray(mReader));
            } else if(name.equals("BackgroundColor")) {
                mSparse.put(32, readDoubleFloatArray(mReader));
            } else if(name.equals("EffectCount")) {
                mSparse.put(33, mReader.nextInt());
            } else if(name.equals("IsSpecial")) {
                mSparse.put(34, mReader.nextBoolean());
            } else if(name.equals("StartRotateAxis")) {
                mSparse.put(35, readDoubleFloatArray(mReader));
            } else if(name.equals("EndRotateAxis")) {
                mSparse.put(36, readDoubleFloatArray(mReader));
            } else if(name.equals("UseBlendMode")) {
                mSparse.put(37, mReader.nextBoolean());
            } else {
                // Warn: try to avoid unsupported format or unexpected situation
                mReader.skipValue();
            }
        }
        // Unknown members went to skipValue in the final else, so only the names listed above
        // produce entries.
        mReader.endObject();
        return mSparse;
    }

}
