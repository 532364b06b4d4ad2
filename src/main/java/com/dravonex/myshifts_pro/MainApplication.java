/*
 * Application class that passes its base context through LocaleHelper with "en" supplied and
 * records itself in a static field once created. It also holds two parallel arrays for the
 * language picker, where lang[i] is the locale code for the display name languages[i].
 */
package com.dravonex.myshifts_pro;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.dravonex.myshifts_pro.helpers.LocaleHelper;

public class MainApplication extends MultiDexApplication {

    private static MainApplication sInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * Both arrays hold 16 entries in the same order. Settings shows languages and then indexes
     * lang with the chosen position, so an entry added to one array needs its partner at the same
     * index in the other.
     */
    public static String lang[] = {"en", "cs", "de", "el", "es", "fr", "hu", "it", "ja", "ko", "pl", "pt", "ro", "ru", "sr", "tr"};
    public static String languages[] = {
            "English",
            "\u010cesky",
            "Deutsch",
            "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac",
            "Espa\u00f1ol",
            "Fran\u00e7ais",
            "Magyar",
            "Italiano",
            "\u65e5\u672c\u8a9e",
            "\ud55c\uad6d\uc5b4",
            "Polski",
            "Portugues",
            "Rom\u00e2nesc",
            "P\u0443\u0441\u0441\u043a\u0438\u0439",
            "\u0421\u0440\u043f\u0441\u043a\u0438",
            "T\u00fcrk"
    };


    public static MainApplication instance() {
        if (sInstance == null) {
            sInstance = new MainApplication();
        }
        return sInstance;
    }
}
