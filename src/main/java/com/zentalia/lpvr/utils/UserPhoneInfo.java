/*
 * Reports which language the default locale names, reading it afresh on each call. The two Chinese
 * checks split zh into Simplified and Traditional. A script, when present, decides alone; only a
 * locale without one falls back to the country, where Taiwan, Hong Kong and Macau mean Traditional
 * and any other country, or none, means Simplified. The other checks compare the bare language
 * code and ignore country and script.
 */
package com.zentalia.lpvr.utils;

import java.util.Locale;

/**
 * The phone's language, from the default locale.
 */
public class UserPhoneInfo {

    /**
     * Simplified Chinese: zh with script Hans, or zh in mainland China or Singapore.
     */
    public static boolean isLanguageZH() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) return false;
        // The script overrides the country, so zh-Hant-CN is not Simplified while zh-Hans-TW is.
        if (!locale.getScript().isEmpty()) return "Hans".equals(locale.getScript());
        return !isTraditionalRegion(locale.getCountry());
    }

    /**
     * Traditional Chinese: zh with script Hant, or zh in Taiwan, Hong Kong or Macau.
     */
    public static boolean isLanguageTW_HK() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) return false;
        if (!locale.getScript().isEmpty()) return "Hant".equals(locale.getScript());
        return isTraditionalRegion(locale.getCountry());
    }

    private static boolean isTraditionalRegion(String country) {
        return "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
    }

    public static boolean isLanguageDe() {
        return isLanguage("de");
    }

    public static boolean isLanguageJapan() {
        return isLanguage("ja");
    }

    public static boolean isLanguageKorea() {
        return isLanguage("ko");
    }

    public static boolean isLanguageItaly() {
        return isLanguage("it");
    }

    public static boolean isLanguagePortuguese() {
        return isLanguage("pt");
    }

    public static boolean isLanguageFr() {
        return isLanguage("fr");
    }

    public static boolean isLanguageNl() {
        return isLanguage("nl");
    }

    public static boolean isLanguageSpanish() {
        return isLanguage("es");
    }

    /**
     * Only the language code is matched, so pt-BR and pt-PT both count as Portuguese.
     */
    private static boolean isLanguage(String language) {
        return language.equals(Locale.getDefault().getLanguage());
    }
}
