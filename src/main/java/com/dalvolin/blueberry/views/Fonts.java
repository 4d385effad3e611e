/*
 * Caches one Typeface per font name in a shared map, so each asset is read once per process. get
 * is synchronized because the map is a plain HashMap.
 */
package com.dalvolin.blueberry.views;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts (assets/fonts/NAME.ttf), each loaded once; the default bold face if one is missing.
 */
final class Fonts {

    private static final Map<String, Typeface> loaded = new HashMap<>();

    private Fonts() {
    }

    static synchronized Typeface get(Context context, String name) {
        Typeface typeface = loaded.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                // A missing or broken asset throws a RuntimeException. The fallback face is cached
                // as well, so the load is not retried.
                typeface = Typeface.DEFAULT_BOLD;
            }
            loaded.put(name, typeface);
        }
        return typeface;
    }
}
