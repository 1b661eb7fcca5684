/*
 * Intent action strings and one key, kept as shared constants so that sending and receiving code
 * use identical text.
 */
package com.raltania.meidaplayer;

public class IntentUtils {
    public static final String MEDIASETTINGACTIVITY_STATE_CHANGE_ACTION = "com.raltania.core.MediaSettingActivity";
    public static final String IMAGELISTACTIVITY_STATE_CHANGE_ACTION = "com.raltania.core.ImageListActivity";
    public static final String GRIDACTIVITY_STATE_CHANGE_ACTION = "com.raltania.core.GridActivity";
    public static final String BACKGROUND = "application_backgroud";
}
