/*
 * Reads user settings from the app's default shared preferences through static methods, each
 * looking up one fixed key and falling back to a default when that key is unset. Some defaults
 * come from the caller, some are fixed at true or 1, and the string settings fall back to ids from
 * string resources. getStorePreferences instead opens a separate private preferences file for each
 * store book.
 */
package com.rallavan.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.rallavan.androidtiendaalemana.R;

public final class Configuration {

    /**
     * Private constructor, since the class only holds static lookups.
     */
    private Configuration() {
    }

    public static boolean isContinuousPlay(Context context, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_continous_play", defaultValue);
    }

    public static boolean isNotificationEnabled(Context context, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_notification", defaultValue);
    }

    /**
     * The three notification category switches are on when never set.
     */
    public static boolean isNotificationPromo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_notification_promo", true);
    }
    
    public static boolean isNotificationTop(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_notification_top", true);
    }
    
    public static boolean isNotificationNew(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_notification_new", true);
    }    

    public static boolean isAutoscroll(Context context, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_autoscroll", defaultValue);
    }

    public static int getAutoscrollSpeed(Context context, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_autoscroll_speed", defaultValue);
    }

    /**
     * The size is stored as a string and parsed to a float. A value that does not parse, such as
     * "large", yields 18.0f instead of failing.
     */
    public static float getFontSizeResource(Context context) {
    	
        try {
            String value = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_font_size",
                    context.getString(R.string.fontsize_normal_id));
            return Float.valueOf(value);
        } catch (NumberFormatException e) {
            return 18.0f;
        }
    }

    public static String getBookStyleResource(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_ebook_color",
                context.getString(R.string.style_retro_id));
    }

    /**
     * Maps the stored name to a system typeface: "monospace" and "serif" select those faces, and
     * any other value, including unknown ones, gives sans serif.
     */
    public static Typeface getFontTypeResource(Context context) {

        String fontType = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_font_type",
                context.getString(R.string.fonttype_sans_id));

        if ("monospace".equals(fontType)) {
            return Typeface.MONOSPACE;
        } else if ("serif".equals(fontType)) {
            return Typeface.SERIF;
        } else {
            return Typeface.SANS_SERIF;
        }
    }

    public static int getDownloadFlags(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("downloadFlags", 1);
    }

    /**
     * Each book gets its own private preferences file, named by appending the repository id to a
     * fixed prefix, so id 42 gives "com.rallavan.androidtiendaalemana42". The file is opened
     * through the application context.
     */
    public static SharedPreferences getStorePreferences(Context context, StoreBook book) {
        return context.getApplicationContext().getSharedPreferences("com.rallavan.androidtiendaalemana" + book.getRepositoryId(), Context.MODE_PRIVATE);
    }
}
