/*
 * Stores a chosen language code in the default shared preferences and applies it to the process
 * default Locale and to the context's resources. When no code is stored, getLocale falls back to
 * the static default set through setDefaultLocale; when both are null, updateConfiguration changes
 * nothing and returns null.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Polyglot {

    private static String SPKEY_LOCALE = "__locale";

    private static String mDefaultLocale = null;

    public static void setLocale(final Context context, final String id) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the new code is on disk before updateConfiguration reads
        // it.
        sp.edit().putString(SPKEY_LOCALE, id).commit();
        updateConfiguration(context);
    }

    public static String getLocale(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(SPKEY_LOCALE, mDefaultLocale);
    }

    public static String updateConfiguration(final Context context) {

        String lang = getLocale(context);
        if (lang != null) {
            Locale myLocale = new Locale(lang);
            Configuration config = new Configuration();
            config.locale = myLocale;
            Locale.setDefault(myLocale);
            context.getResources().updateConfiguration(config, null);
        }
        return lang;
    }

    public static void setDefaultLocale(String defaultLocale) {
        mDefaultLocale = defaultLocale;
    }

}
