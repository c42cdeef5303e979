/*
 * Turns a device version string into image identifiers. devImgID returns the version's first three
 * characters, lowercased. devImgModel builds a key from a base prefix chosen by the first matching
 * marker, then adds a resolution suffix and a camera suffix when their markers appear. Both return
 * an empty string for null or empty input, and both log the input and the result.
 */
package com.dorvodex.carkit.customer.img;

import android.util.Log;

public class ImgBase {

    private static final String TAG = ImgBase.class.getSimpleName();

    private static final String SU = "cdv01_img_su";
    private static final String SA = "cdv01_img_sa";
    private static final String SDA = "cdv01_img_sda";
    private static final String SD = "cdv01_img_sd";
    private static final String SW = "SW_IMG";
    private static final String IMG_1080 = "_1080";
    private static final String IMG_720 = "_720";
    private static final String CAMERA_307 = "_IM37";
    private static final String CAMERA_2023 = "_GC23";

    public String devImgID(String dev_version) {
        Log.d(TAG, "bearlog devImgID dev_version-->" + dev_version);
        String img_id = "";
        if (dev_version == null || dev_version.equals("")) {
            return img_id;
        }

        // Versions of one to six characters give an empty ID, while "ABCDEFG" gives "abc".
        if (dev_version.length() > 6) {
            img_id = dev_version.substring(0, 3).toLowerCase();
        }

        Log.w(TAG, "bearlog devImgID:" + img_id);
        return img_id;
    }

    public String devImgModel(String dev_version) {
        Log.d(TAG, "bearlog devImgModel dev_version-->" + dev_version);
        String img_model = "";
        if (dev_version == null || dev_version.equals("")) {
            return img_model;
        }

        // "SDA" is checked before "SD", since every "SDA" version also contains "SD"
        if (dev_version.contains("SU")) {
            img_model = SU;
        } else if (dev_version.contains("SA")) {
            img_model = SA;
        } else if (dev_version.contains("SDA")) {
            img_model = SDA;
        } else if (dev_version.contains("SD")) {
            img_model = SD;
        } else if (dev_version.contains("SW")) {
            img_model = SW;
        }

        // Suffixes are appended to whatever prefix was chosen, even an empty one: "SU-RM0-GC23"
        // yields cdv01_img_su_1080_GC23, and a version containing only "RM1" yields "_720".
        if (dev_version.contains("RM0"))//1080P
        {
            img_model += IMG_1080;
        } else if (dev_version.contains("RM1"))//720P
        {
            img_model += IMG_720;
        }

        if (dev_version.contains("GC23")) {
            img_model += CAMERA_2023;
        } else if (dev_version.contains("IM37")) {
            img_model += CAMERA_307;
        }

        Log.w(TAG, "bearlog img_model:" + img_model);
        return img_model;
    }
}
