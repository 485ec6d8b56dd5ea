package com.app.translation.offline_lib;

import android.util.Log;

public class LangCodeNormalizer{
    /**
     * @param langCode languageCode
     * @return newLanguageCode
     * replaces "zh-cn" with "zh" and underscores with hyphens
     */
    public static String normalizeLanguageCode(String langCode) {
        String s = langCode.replaceAll("zh-cn", "zh");
        Log.e("zh", s);
        String normalizedCode=s.replaceAll("_","-");
        Log.e("s", normalizedCode);
        return normalizedCode;
    }

}
