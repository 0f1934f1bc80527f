/*
 * Opens the app's preference files and writes single values to them: Context overloads use the
 * package-named default file, String overloads use a named file opened through the application
 * object.
 */
package com.fenbetia.earstick.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbetia.earstick.ui.MainApplication;

/**
 * The app's default preference file (by context) and named preference files (by name).
 */
public class PreferencesHelper {

    public static SharedPreferences getSharedPreferences(Context context) {
        // The package name plus "_preferences" is the file PreferenceManager's default preferences
        // use, so both share values.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return MainApplication.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        // apply() changes the in-memory values at once and writes them to disk in the background.
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putStringValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putIntValue(String name, String key, int value) {
        getSharedPreferences(name).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }
}
