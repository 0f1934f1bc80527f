package com.fenbetia.earstick.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbetia.earstick.ui.MainApplication;

public class Sp {
    public static final String SPNAME = "karrobot_shared";
    /**
     * Read once when the class loads, so MainApplication must be set up before Sp is first used.
     */
    public static Context mContent = MainApplication.getApplication();

    public static SharedPreferences getSharedPreferences() {
        return mContent.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
    }

    public static void setBoolean(String key, boolean b) {
        SharedPreferences pref = mContent.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // apply() writes to disk in the background. Getters see the new value at once.
        edit.putBoolean(key, b).apply();
    }

    public static boolean getBoolean(String key) {
       return getBoolean(key,false);
    }

    public static boolean getBoolean(String key, boolean b) {
        SharedPreferences pref = mContent.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, b);
    }

    public static void setInt(String key, int b) {
        SharedPreferences pref = mContent.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, b).apply();
    }

    /**
     * A missing key reads as 0.
     */
    public static int getInt(String key) {
        return getInt(key,0);
    }

    public static int getInt(String key, int b) {
        SharedPreferences pref = mContent.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        return pref.getInt(key,b);
    }

    public static void setString(String key, String b) {
        SharedPreferences pref = mContent.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, b).apply();
    }

    /**
     * A missing key reads as an empty string, not null.
     */
    public static String getString(String key) {
       return getString(key,"");
    }

    /**
     * b is returned only when the key is absent. A key stored with another type throws
     * ClassCastException.
     */
    public static String getString(String key,String b) {
        SharedPreferences pref = mContent.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
       return pref.getString(key,b);
    }

    public static void setLong(String key, long b) {
        SharedPreferences pref = mContent.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(key, b).apply();
    }

    public static long getLong(String key) {
        return getLong(key,0);
    }
    public static long getLong(String key,long b) {
        SharedPreferences pref = mContent.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        return pref.getLong(key,b);
    }
}
