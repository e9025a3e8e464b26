/*
 * Turns the device language reported by UserPhoneInfo into an Accept-Language tag, which
 * OkHttpDataUtil.getHeaders places on requests.
 */
package com.zentalia.lpvr.iotlib.okhttp;

import com.zentalia.lpvr.utils.UserPhoneInfo;

public class HttpHeaderUtil {
    /**
     * The checks run in a fixed order and the first match wins, so a language that passes two
     * tests gets the earlier tag. Anything that matches none of them falls back to en-us.
     */
    public  static String makeAcceptLanguage(){
        if (UserPhoneInfo.isLanguageZH()) {
            return "zh-cn";//繁体中文 zh-tw 英文 en-us
        } else if (UserPhoneInfo.isLanguageTW_HK()) {
            return "zh-tw";
        } else if (UserPhoneInfo.isLanguageDe()) {
            return "de-de";
        } else if (UserPhoneInfo.isLanguageJapan()) {
            return "ja-jp";
        } else if (UserPhoneInfo.isLanguageKorea()) {
            return "ko-kr";
        } else if (UserPhoneInfo.isLanguageItaly()) {
            return "it-it";
        } else if (UserPhoneInfo.isLanguagePortuguese()) {
            return "pt-pt";
        } else if (UserPhoneInfo.isLanguageFr()) {
            return "fr-fr";
        } else if (UserPhoneInfo.isLanguageNl()) {
            return "nl-nl";
        } else if (UserPhoneInfo.isLanguageSpanish()) {
            return "es-es";
        } else {
            return "en-us";
        }
    }
}
