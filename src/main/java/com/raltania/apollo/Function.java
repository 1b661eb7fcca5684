/*
 * Static helpers that show a long toast centred on screen with text from a string resource, and
 * read a string value from the app's default shared preferences.
 */
package com.raltania.apollo;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 公共静态工具函数
 */
public class Function {
    /**
     * Holds the toast most recently created by midToast; each call replaces it.
     */
    public static Toast publicToast;
    
    public static void midToast(int id, Context c){
        try {
            publicToast = Toast.makeText(c, c.getResources().getString(id), Toast.LENGTH_LONG);
            publicToast.setGravity(Gravity.CENTER,0,0);
            publicToast.show();
        } catch (Exception e) {
            // On any exception the same steps are logged and repeated once; if the retry throws
            // too, that exception leaves the method.
            Log.d("Exception throw", e.toString());
            publicToast = Toast.makeText(c, c.getResources().getString(id), 
                    Toast.LENGTH_LONG);
            publicToast.setGravity(Gravity.CENTER,0,0);
            publicToast.show();
        } 
    }
    
    public static String getStringFromSP(String key, 
            String defVal, Context c){
        // Returns defVal when the key has no stored value.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(key, defVal);
    }
}
