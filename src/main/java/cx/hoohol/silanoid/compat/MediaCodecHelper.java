/*
 * Collects the supported MIME types of every codec that MediaCodecList reports, decoders and
 * encoders alike, in list order, and logs each one. A type that several codecs share appears once
 * per codec, so the result can hold duplicates; the class needs API 16.
 */
package cx.hoohol.silanoid.compat;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import cx.hoohol.util.Log;

import java.util.Vector;

@TargetApi(16)
public class MediaCodecHelper {

    final static String TAG = "MediaCodecHelper";

    public static Vector<String> getTypeList() {
        Vector<String> typeList = new Vector<String>();

        int n = MediaCodecList.getCodecCount();

        for (int i = 0; i < n; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            String[] mediaTypes = info.getSupportedTypes();
            for (int j = 0; j < mediaTypes.length; j++) {
                Log.v(TAG, "mediaType: " + mediaTypes[j]);
                typeList.add(mediaTypes[j]);
            }
        }

        return typeList;
    }}
