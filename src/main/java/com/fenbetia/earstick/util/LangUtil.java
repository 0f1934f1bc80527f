package com.fenbetia.earstick.util;

import java.util.Locale;

/**
 * The language code the stick uses for the phone's language.
 */
public class LangUtil {

    /**
     * "0" simplified Chinese, "1" English (also every language the stick lacks), "2" traditional
     * Chinese, "3" Japanese, "4" Korean.
     */
    public static String getDeviceLanguageCode() {
        Locale locale = Locale.getDefault();
        switch (locale.getLanguage()) {
            case "zh":
                String country = locale.getCountry();
                boolean traditional = "TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                        || "Hant".equals(locale.getScript());
                return traditional ? "2" : "0";
            case "ja":
                return "3";
            case "ko":
                return "4";
            default:
                return "1";
        }
    }
}
