package com.teltario.microfilm.engine;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Looks up the device's codecs.
 */
public class CodecAssessment {

    /**
     * The first encoder that takes the given MIME type, or null when the device has none.
     */
    public static MediaCodecInfo selectCodec(String mimeType) {
        MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }
}
