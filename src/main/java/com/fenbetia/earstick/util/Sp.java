/*
 * Static helpers over one private SharedPreferences file named by SPNAME. Each getter reads a key
 * with a default, and each setter opens an editor, writes one value and applies it. Every call
 * fetches the store again through the context captured when the class loads.
 */
package com.fenbetia.earstick.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbetia.earstick.ui.MainApplication;

public class Sp {
    public static final String SPNAME = "karrobot_shared";
    /**
     * Read once at class initialisation, so MainApplication.getApplication() must already return
     * the application when Sp is first touched.
     */
    public static Context mContext = MainApplication.getApplication();

    /**
     * Returns the same named store, so callers can batch several edits in one editor or register
     * listeners.
     */
    public static SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
    }

    public static void setBoolean(String key, boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // apply updates the in-memory values at once and writes to disk in the background,
        // reporting no success or failure.
        edit.putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
       // An absent key gives false.
       return getBoolean(key,false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences pref = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }

    public static void setInt(String key, int value) {
        SharedPreferences pref = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Reading this key back with getLong, getString or getBoolean throws ClassCastException,
        // because the stored type must match.
        edit.putInt(key, value).apply();
    }

    public static int getInt(String key) {
        // An absent key gives 0.
        return getInt(key,0);
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences pref = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        return pref.getInt(key,defValue);
    }

    public static void setString(String key, String value) {
        SharedPreferences pref = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // A null value removes the key, so a later read returns the default.
        edit.putString(key, value).apply();
    }

    public static String getString(String key) {
       // An absent key gives the empty string, so absence and a stored empty string look the same.
       return getString(key,"");
    }

    /**
     * defValue is returned only when the key is absent. A key stored with another type throws
     * ClassCastException.
     */
    public static String getString(String key,String defValue) {
        SharedPreferences pref = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
       return pref.getString(key,defValue);
    }

    public static void setLong(String key, long value) {
        SharedPreferences pref = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(key, value).apply();
    }

    public static long getLong(String key) {
        // An absent key gives 0L.
        return getLong(key,0);
    }
    public static long getLong(String key,long defValue) {
        SharedPreferences pref = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        return pref.getLong(key,defValue);
    }
}
