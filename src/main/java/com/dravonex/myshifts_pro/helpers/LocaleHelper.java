package com.dravonex.myshifts_pro.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language the user picked (a code of MainApplication.lang) and applies it to the
 * contexts that the application and every activity attach. The code is stored under a key of its
 * own, since the "locale" preference is MainMenu's first-run flag.
 */
public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "selected_language";

    public static Context onAttach(Context context) {
        return onAttach(context, Locale.getDefault().getLanguage());
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, defaultLanguage);
        return updateResources(context, language);
    }

    public static Context setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).commit();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
