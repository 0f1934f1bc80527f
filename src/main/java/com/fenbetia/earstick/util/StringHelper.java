package com.fenbetia.earstick.util;

import android.content.res.Resources;

import com.fenbetia.earstick.ui.MainApplication;

public class StringHelper {
    /**
     * Uses application resources. An unknown id throws Resources.NotFoundException.
     */
    public static final String getString(int id){
        Resources resources = MainApplication.getApplication().getResources();
        return resources.getString(id);
    }
}
