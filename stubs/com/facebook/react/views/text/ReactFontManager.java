// Stand-in for React Native's ReactFontManager: the typeface of a font family and style.
package com.facebook.react.views.text;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class ReactFontManager {
    private static final ReactFontManager sInstance = new ReactFontManager();

    public static ReactFontManager getInstance() {
        return sInstance;
    }

    /**
     * The app ships no font files in its assets, so the family comes from the system.
     */
    public Typeface getTypeface(String fontFamilyName, int style, AssetManager assetManager) {
        return Typeface.create(fontFamilyName, style);
    }
}
