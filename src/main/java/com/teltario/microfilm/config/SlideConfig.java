/*
 * Builds a Slide from a JSON file on disk. ReadSlide opens the file and walks the top-level object
 * key by key. It stores scalar values on the Slide directly and hands nested values to
 * readSlideScript, readScript and the inherited reader helpers. Every helper consumes from the
 * same JsonReader, so each one must leave the cursor just past the value it read. The activity
 * kept by the constructor is the one each new Slide is created with.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.util.JsonReader;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.script.Slide.Slide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SlideConfig extends Config {
    private final String TAG = "SlideConfig";

    /**
     * Stores the activity in the inherited field that ReadSlide passes to every Slide it creates.
     */
    public SlideConfig(Activity activity) {
        mActivity = activity;
    }

    /**
     * Reads a two-level script into a list of effect lists, kept in file order. For example,
     * {"Count":2,"A":{"x":{…},"y":{…}},"B":{"z":{…}}} becomes [[x,y],[z]].
     */
    protected ArrayList<ArrayList<SparseArray<Object>>> readSlideScript(JsonReader mReader) throws IOException {
        ArrayList<ArrayList<SparseArray<Object>>> mScript = new ArrayList<ArrayList<SparseArray<Object>>>();
        ArrayList<SparseArray<Object>> mEffect;
        mReader.beginObject();
        while (mReader.hasNext()) {
            String mNodeName = mReader.nextName();
            // The Count value is skipped, so the number of groups comes only from the entries
            // actually present.
            if (mNodeName.equals("Count")) {
                mReader.skipValue();
                continue;
            }
            mEffect = new ArrayList<SparseArray<Object>>();
            mReader.beginObject();
            while (mReader.hasNext()) {
                // The inner key names are read only to advance the cursor, and their text is
                // ignored. Effects are therefore ordered by position in the file, not by key.
                mNodeName = mReader.nextName();
                mEffect.add(readEffect(mReader));
            }
            mReader.endObject();
            mScript.add(mEffect);
        }
        mReader.endObject();

        return mScript;
    }

    /**
     * Flat form of readSlideScript. Each value other than Count becomes one effect, so
     * {"Count":1,"a":{…}} yields a one-element list.
     */
    protected ArrayList<SparseArray<Object>> readScript(JsonReader mReader) throws IOException {
        ArrayList<SparseArray<Object>> mScript = new ArrayList<SparseArray<Object>>();
        mReader.beginObject();
        while (mReader.hasNext()) {
            String mNodeName = mReader.nextName();
            if (mNodeName.equals("Count")) {
                mReader.skipValue();
                continue;
            }
            mScript.add(readEffect(mReader));
        }
        mReader.endObject();

        return mScript;
    }

    /**
     * Returns null only when the file is missing. A parse failure is printed and the Slide filled
     * so far is still returned.
     */
    public Slide ReadSlide(String mSlidePath, String mScriptName) {
        Slide mSlide = new Slide(mActivity);
        File mFile = new File(mSlidePath, mScriptName);
        if (!mFile.exists()) {
            Log.e(TAG, "File not found!");
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mFile);
            @SuppressWarnings("resource")
            JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("SlideID")) {
                    mSlide.setSlideID(reader.nextLong());
                } else if (name.equals("SlideName")) {
                    mSlide.setSlideName(reader.nextString());
                } else if (name.equals("SlideCategory")) {
                    mSlide.setCategory(reader.nextInt());
                } else if (name.equals("BlendColorA")) {
                    // readIntegerArray must return at least three values here. A shorter array
                    // throws, the catch below ends parsing, and later keys stay unset.
                    int[] mColor = readIntegerArray(reader);
                    mSlide.setBlendColorA(mColor[0], mColor[1], mColor[2]);
                } else if (name.equals("BlendColorB")) {
                    int[] mColor = readIntegerArray(reader);
                    mSlide.setBlendColorB(mColor[0], mColor[1], mColor[2]);
                } else if (name.equals("BlendModeType")) {
                    mSlide.setBlendModeType(reader.nextInt());
                } else if (name.equals("BlendColorType")) {
                    mSlide.setBlendColorType(reader.nextInt());
                } else if (name.equals("BlendDrawType")) {
                    mSlide.setBlendDrawType(reader.nextInt());
                } else if (name.equals("BackGroundColor")) {
                    int[] mColor = readIntegerArray(reader);
                    mSlide.setBGColor(mColor[0], mColor[1], mColor[2]);
                } else if (name.equals("MinSpeedTime")) {
                    mSlide.setMinSpeedTime(reader.nextInt());
                } else if (name.equals("NormalSpeedTime")) {
                    mSlide.setNormalSpeedTime(reader.nextInt());
                } else if (name.equals("MaxSpeedTime")) {
                    mSlide.setMaxSpeedTime(reader.nextInt());

                } else if (name.equals("Script")) {
                    mSlide.setScript(readSlideScript(reader));
                } else if (name.equals("LogoSet")) {
                    mSlide.setLogoSet(reader.nextInt());
                } else if (name.equals("LogoColor")) {
                    mSlide.setLogoColor(reader.nextInt());
                } else if (name.equals("SloganWordCard")) {
                    mSlide.setSloganWordCard(readWordCard(reader));
                } else if (name.equals("SloganSubTitle")) {
                    mSlide.setSloganSubTitle(readSubTitle(reader));
                } else if (name.equals("SloganSticker")) {
                    mSlide.setSloganSticker(readSticker(reader));
                } else if (name.equals("SloganBorder")) {
                    mSlide.setSloganBorder(readBorder(reader));
                } else if (name.equals("SloganInfo")) {
                    mSlide.setSloganInfo(readSlogan(reader));
                } else if (name.equals("SloganScript")) {
                    mSlide.setSloganScript(readScript(reader));
                } else if (name.equals("MusicID")) {
                    mSlide.setMusicID(reader.nextInt());
                } else {
                    // Unrecognised keys are skipped whole, including nested objects, so extra keys
                    // in the file do not upset the reader's position.
                    reader.skipValue();
                }

            }
            reader.endObject();
            // Closing the reader also closes the underlying stream. The finally block covers the
            // exception path, where this line is never reached.
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Any field whose key was absent, or was never reached because of an exception, keeps
        // whatever value Slide's constructor gave it.
        return mSlide;
    }

}
