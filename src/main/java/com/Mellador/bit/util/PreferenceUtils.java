package com.Mellador.bit.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ints kept in the app's private preferences file.
 */
public class PreferenceUtils {
    private static final String PREF_NAME = "settings";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getPrefInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setPrefInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
