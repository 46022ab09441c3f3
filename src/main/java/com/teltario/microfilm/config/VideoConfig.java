/*
 * Parses a JSON show description from a file into a CdnVideoShow, using Android's streaming
 * JsonReader. readVideoShow walks the top-level object and passes each known key to a setter.
 * Nested objects go to helpers: loadTransOver for the two transition blocks, loadSourceTexture
 * with readSourceTexture for the source list, and loadVideoLayer with readVideoLayer for layers.
 * Each helper expects the reader to sit at the start of its object value and leaves it just past
 * that object's end, so the caller's loop can go on with the next key. Unknown keys are skipped at
 * every level.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.util.JsonReader;
import android.util.Log;

import com.teltario.microfilm.script.video.CdnVideoShow;
import com.teltario.microfilm.script.video.SourceTexture;
import com.teltario.microfilm.script.video.VideoLayer;
import com.teltario.microfilm.script.video.VideoShow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VideoConfig extends Config {

    /**
     * Keeps the Activity in the mActivity field, which each call to readVideoShow passes to the
     * CdnVideoShow it creates.
     */
    public VideoConfig(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns null only when the file does not exist. Otherwise it returns a CdnVideoShow, even if
     * parsing stops partway. Any field whose key was absent or not reached keeps whatever value
     * CdnVideoShow gives it by default.
     */
    public CdnVideoShow readVideoShow(String filePath, String inputFileName) {
        // The show is created before the existence check and set back to null when the file is
        // missing.
        CdnVideoShow cdnVideoShow = new CdnVideoShow(mActivity);
        File mFile = new File(filePath, inputFileName);
        if (!mFile.exists()) {
            Log.e("VideoConfig", "File not found!");
            cdnVideoShow = null;
        } else {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mFile);
                // The stream is decoded explicitly as UTF-8 rather than with the platform default
                // charset.
                JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
                // The root must be a JSON object. Any other root token makes beginObject throw,
                // and the catch block below handles it, leaving the show with no fields set.
                reader.beginObject();
                // Keys may come in any order. If a key appears twice, the later value overwrites
                // the earlier one, since each case simply calls the setter again.
                while(reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name) {
                        case "theme-id":
                            cdnVideoShow.setThemeId(reader.nextLong());
                            break;
                        case "theme-name":
                            cdnVideoShow.setThemeName(reader.nextString());
                            break;
                        case "show-frame":
                            // The value must be a JSON integer. JsonReader throws
                            // NumberFormatException for a fractional number, and that ends the
                            // whole parse through the catch below.
                            cdnVideoShow.setShowFrameUs(reader.nextInt());
                            break;
                        case "start-cut-duration":
                            cdnVideoShow.setSelfStartCutDurationMs(reader.nextLong());
                            break;
                        case "end-cut-duration":
                            cdnVideoShow.setSelfEndCutDurationMs(reader.nextLong());
                            break;
                        case "background-layer-size":
                            cdnVideoShow.setBackgroundLayerSize(reader.nextInt());
                            break;
                        case "logo-color-type":
                            cdnVideoShow.setAsusLogoColorType(reader.nextInt());
                            break;
                        case "slogan-color":
                            cdnVideoShow.setAsusSloganColor(reader.nextInt());
                            break;
                        case "slogan-font-size":
                            cdnVideoShow.setAsusSloganFontSize(reader.nextInt());
                            break;
                        case "slogan-typeface":
                            cdnVideoShow.setAsusSloganTypeface(reader.nextLong());
                            break;
                        case "trans-over-duration":
                            cdnVideoShow.setUserVideoTransOverDurationMs(reader.nextLong());
                            break;
                        case "trans-over-play-delay":
                            cdnVideoShow.setTransOverPlayDelayMs(reader.nextLong());
                            break;
                        // Keys are matched exactly as written. This one uses underscores while the
                        // next-transition key uses hyphens, so a file must spell each the same way
                        // to be recognised.
                        case "pre_trans_over":
                            cdnVideoShow.setPreTransOver(loadTransOver(reader));
                            break;
                        case "next-trans-over":
                            cdnVideoShow.setNextTransOver(loadTransOver(reader));
                            break;
                        case "VideoShowSrc":
                            // The value under this key must be an object, not an array.
                            // loadSourceTexture ignores its member names and keeps only the
                            // values, in the order they appear.
                            cdnVideoShow.setSrcTextureList(loadSourceTexture(reader));
                            break;
                        case "video-layer":
                            cdnVideoShow.setVideoLayerList(loadVideoLayer(reader));
                            break;
                        case "has-subtitle":
                            cdnVideoShow.setHasSubtitle(reader.nextBoolean());
                            break;
                        case "subtitle-source-texture-index":
                            // This value is a JSON array of integers, read by the helper
                            // readIntegerArrayList.
                            ArrayList<Integer> list = readIntegerArrayList(reader);
                            cdnVideoShow.setSubtitleSourceTextureIndex(list);
                            break;
                        case "preload_music_id":
                            cdnVideoShow.setMusicId(reader.nextInt());
                            break;
                        default:
                            // skipValue consumes a whole value, including nested objects or
                            // arrays, so unrecognised keys do not desynchronise the reader.
                            reader.skipValue();
                    }
                }
                // endObject checks that the root object is closed. Closing the JsonReader also
                // closes the InputStreamReader and the FileInputStream underneath it.
                reader.endObject();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This close runs on every path. It matters when an exception skipped
                // reader.close() above.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return cdnVideoShow;
    }

    /**
     * Builds a list from an object of named entries, such as {"a":{...},"b":{...}}. The names are
     * read and thrown away, and the values land at list positions 0 and 1 in document order, so
     * renaming a key has no effect while reordering entries changes their indices. An empty object
     * gives an empty list, not null.
     */
    private ArrayList<SourceTexture> loadSourceTexture(JsonReader reader) throws IOException {
        ArrayList<SourceTexture> sourceTextureList = new ArrayList<>();
        reader.beginObject();
        while(reader.hasNext()) {
            // nextName must be called to move the reader onto the value before readSourceTexture
            // can begin the nested object.
            reader.nextName();
            sourceTextureList.add(readSourceTexture(reader));
        }
        reader.endObject();
        return sourceTextureList;
    }

    /**
     * Fields are assigned directly on a freshly constructed SourceTexture. Any key that is missing
     * leaves that field at the value the constructor or field initialiser gives it.
     */
    private SourceTexture readSourceTexture(JsonReader reader) throws IOException {
        SourceTexture sourceTexture = new SourceTexture();
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    sourceTexture.id = reader.nextLong();
                    break;
                case "type":
                    sourceTexture.type = reader.nextInt();
                    break;
                case "whenTimeVideoPlayMs":
                    sourceTexture.whenTimeVideoPlayMs = reader.nextLong();
                    break;
                case "isRepeatVideo":
                    sourceTexture.isRepeatVideo = reader.nextBoolean();
                    break;
                case "isKeepTheEnd":
                    sourceTexture.isKeepTheEnd = reader.nextBoolean();
                    break;
                case "isKeepComplete":
                    sourceTexture.isKeepComplete = reader.nextBoolean();
                    break;
                case "repeatVideoDelayMs":
                    sourceTexture.repeatVideoDelayMs = reader.nextLong();
                    break;
                case "trimStartTimeMs":
                    sourceTexture.trimStartTimeMs = reader.nextLong();
                    break;
                case "trimEndTimeMs":
                    sourceTexture.trimEndTimeMs = reader.nextLong();
                    break;
                case "subtitle":
                    sourceTexture.subtitle = reader.nextString();
                    break;
                case "fontColor":
                    sourceTexture.fontColor = reader.nextInt();
                    break;
                case "fontSize":
                    sourceTexture.fontSize = reader.nextInt();
                    break;
                case "typeface":
                    sourceTexture.typeface = reader.nextLong();
                    break;
                case "align":
                    sourceTexture.align = reader.nextInt();
                    break;
                case "shadowRadius":
                    // JsonReader only offers nextDouble, so shadow values are read as doubles and
                    // narrowed to float. For example, 2.5 stays exact, while 0.1 becomes the
                    // nearest float.
                    sourceTexture.shadowRadius = (float) reader.nextDouble();
                    break;
                case "shadowColor":
                    sourceTexture.shadowColor = reader.nextInt();
                    break;
                case "shadowX":
                    sourceTexture.shadowX = (float) reader.nextDouble();
                    break;
                case "shadowY":
                    sourceTexture.shadowY = (float) reader.nextDouble();
                    break;
                case "editable":
                    sourceTexture.editable = reader.nextBoolean();
                    break;
                case "showTime":
                    sourceTexture.showTime = reader.nextInt();
                    break;
                // Unrecognised member keys, including nested values, are skipped so the loop stays
                // aligned on the next name.
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return sourceTexture;
    }

    /**
     * Works like loadSourceTexture: member names are ignored, and each value becomes one
     * VideoLayer, appended in document order.
     */
    private ArrayList<VideoLayer> loadVideoLayer(JsonReader reader) throws IOException {
        ArrayList<VideoLayer> videoLayerList = new ArrayList<>();
        reader.beginObject();
        while(reader.hasNext()) {
            reader.nextName();
            videoLayerList.add(readVideoLayer(reader));
        }
        reader.endObject();
        return videoLayerList;
    }

    /**
     * Every value is first gathered into a local because VideoLayer's constructor needs
     * layerIndex, parentLayerIndex and srcTextureIndex. Those keys may come after other keys in
     * the JSON object, so the layer cannot be built until the whole object has been read.
     */
    private VideoLayer readVideoLayer(JsonReader reader) throws IOException {
        // These defaults apply when a key is missing. Numbers default to 0, flags to false, and
        // filter, the keyframe arrays and the filter parameters to null.
        int layerIndex = 0;
        int parentLayerIndex = 0;
        int srcTextureIndex = 0;
        String filter = null;
        int scaleType = 0;
        long startTimeMs = 0;
        long durationMs = 0;
        boolean isRepeat = false;
        boolean isKeepComplete = false;
        long repeatDelayMs = 0;

        int solidColorARGB = 0;
        // Each animation track is read by readFloatArray and stored as-is. This code does not
        // check the array lengths or how they are laid out.
        float[] alphaAtTimeMs = null;
        float[] xPositionAtTimeMs = null;
        float[] yPositionAtTimeMs = null;
        float[] xScaleAtTimeMs = null;
        float[] yScaleAtTimeMs = null;
        float[] xRotationAtTimeMs = null;
        float[] yRotationAtTimeMs = null;
        float[] zRotationAtTimeMs = null;

        double[] filterOptionalParameters = null;

        // The object's keys may come in any order. As with the other loops, a duplicate key keeps
        // its last value.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "layerIndex":
                    layerIndex = reader.nextInt();
                    break;
                case "parentLayerIndex":
                    parentLayerIndex = reader.nextInt();
                    break;
                case "srcTextureIndex":
                    srcTextureIndex = reader.nextInt();
                    break;
                case "filter":
                    filter = reader.nextString();
                    break;
                case "scaleType":
                    scaleType = reader.nextInt();
                    break;
                case "startTimeMs":
                    startTimeMs = reader.nextLong();
                    break;
                case "durationMs":
                    durationMs = reader.nextLong();
                    break;
                case "isRepeat":
                    isRepeat = reader.nextBoolean();
                    break;
                case "isKeepComplete":
                    isKeepComplete = reader.nextBoolean();
                    break;
                case "repeatDelayMs":
                    repeatDelayMs = reader.nextLong();
                    break;
                case "solidColorARGB":
                    solidColorARGB = reader.nextInt();
                    break;
                case "alphaAtTimeMs":
                    alphaAtTimeMs = readFloatArray(reader);
                    break;
                case "xPositionAtTimeMs":
                    xPositionAtTimeMs = readFloatArray(reader);
                    break;
                case "yPositionAtTimeMs":
                    yPositionAtTimeMs = readFloatArray(reader);
                    break;
                case "xScaleAtTimeMs":
                    xScaleAtTimeMs = readFloatArray(reader);
                    break;
                case "yScaleAtTimeMs":
                    yScaleAtTimeMs = readFloatArray(reader);
                    break;
                case "xRotationAtTimeMs":
                    xRotationAtTimeMs = readFloatArray(reader);
                    break;
                case "yRotationAtTimeMs":
                    yRotationAtTimeMs = readFloatArray(reader);
                    break;
                case "zRotationAtTimeMs":
                    zRotationAtTimeMs = readFloatArray(reader);
                    break;
                case "filterOptionalParameters":
                    // Filter parameters are kept as doubles, unlike the float keyframe arrays
                    // above.
                    filterOptionalParameters = readDoubleArray(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();

        // The three index values go to the constructor. Every other setting is then copied onto
        // the public fields, including the nulls for tracks that were absent.
        VideoLayer videoLayer = new VideoLayer(layerIndex, parentLayerIndex, srcTextureIndex);
        videoLayer.filter = filter;
        videoLayer.scaleType = scaleType;
        videoLayer.startTimeMs = startTimeMs;
        videoLayer.durationMs = durationMs;
        videoLayer.isRepeat = isRepeat;
        videoLayer.isKeepComplete = isKeepComplete;
        videoLayer.repeatDelayMs = repeatDelayMs;
        videoLayer.solidColorARGB = solidColorARGB;
        videoLayer.alphaAtTimeMs = alphaAtTimeMs;
        videoLayer.xPositionAtTimeMs = xPositionAtTimeMs;
        videoLayer.yPositionAtTimeMs = yPositionAtTimeMs;
        videoLayer.xScaleAtTimeMs = xScaleAtTimeMs;
        videoLayer.yScaleAtTimeMs = yScaleAtTimeMs;
        videoLayer.xRotationAtTimeMs = xRotationAtTimeMs;
        videoLayer.yRotationAtTimeMs = yRotationAtTimeMs;
        videoLayer.zRotationAtTimeMs = zRotationAtTimeMs;

        videoLayer.filterOptionalParameters = filterOptionalParameters;

        return videoLayer;
    }

    /**
     * Reads one transition block into a new UserVideoTransOver. It accepts only the eight
     * keyframe-array keys that readVideoLayer also reads, and skips any other key. A missing track
     * leaves its field unassigned here.
     */
    private VideoShow.UserVideoTransOver loadTransOver(JsonReader reader) throws IOException {
        VideoShow.UserVideoTransOver transOver = new VideoShow.UserVideoTransOver();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "alphaAtTimeMs":
                    transOver.alphaAtTimeMs = readFloatArray(reader);
                    break;
                case "xPositionAtTimeMs":
                    transOver.xPositionAtTimeMs = readFloatArray(reader);
                    break;
                case "yPositionAtTimeMs":
                    transOver.yPositionAtTimeMs = readFloatArray(reader);
                    break;
                case "xScaleAtTimeMs":
                    transOver.xScaleAtTimeMs = readFloatArray(reader);
                    break;
                case "yScaleAtTimeMs":
                    transOver.yScaleAtTimeMs = readFloatArray(reader);
                    break;
                case "xRotationAtTimeMs":
                    transOver.xRotationAtTimeMs = readFloatArray(reader);
                    break;
                case "yRotationAtTimeMs":
                    transOver.yRotationAtTimeMs = readFloatArray(reader);
                    break;
                case "zRotationAtTimeMs":
                    transOver.zRotationAtTimeMs = readFloatArray(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        // endObject leaves the reader just past this block, so readVideoShow's loop continues with
        // the next top-level key.
        reader.endObject();
        return transOver;
    }
}
