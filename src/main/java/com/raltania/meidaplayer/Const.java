/*
 * Storage paths under the external storage root, fixed at class load; each ends with a slash so
 * file names can be appended directly.
 */
package com.raltania.meidaplayer;

import android.os.Environment;

public class Const {
    public static String CBB_MEDIA = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CBB_Media/";
    public static String CBB_Record= CBB_MEDIA+ "CBB_Record/";
    public static String CBB_Image= CBB_MEDIA+"CBB_Image/";
}
