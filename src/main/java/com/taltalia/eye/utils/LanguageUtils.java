package com.taltalia.eye.utils;

import android.content.Context;

import java.util.Locale;

public class LanguageUtils {

    /** Chinese and English, the languages the cloud server answers in. */
    private static final int CHINESE = 1;
    private static final int ENGLISH = 2;

    /**
     * The language code of the default locale, such as "en" or "pt".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The cloud server's code for the app's language: Chinese, or English for every other language.
     */
    public static int getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return "zh".equals(locale.getLanguage()) ? CHINESE : ENGLISH;
    }
}
