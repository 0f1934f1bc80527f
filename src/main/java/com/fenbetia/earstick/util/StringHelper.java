/*
 * Resolves string resource ids through the application's Resources; missing ids throw.
 */
package com.fenbetia.earstick.util;

import com.fenbetia.earstick.ui.MainApplication;

public class StringHelper {
    public static final String getString(int id){
        return MainApplication.getApplication().getResources().getString(id);
    }
}
