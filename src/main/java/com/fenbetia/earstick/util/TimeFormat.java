package com.fenbetia.earstick.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

    /**
     * For example "2026-12-17 12:00:00", the form the stick's clock is set with.
     */
    public static String formatYMD_HMS(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
