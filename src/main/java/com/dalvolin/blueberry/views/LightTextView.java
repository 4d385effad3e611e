package com.dalvolin.blueberry.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's light font (assets/fonts/light.ttf).
 */
public class LightTextView extends TextView {

    private static Typeface typeface;

    public LightTextView(Context context) {
        super(context);
        setFont(context);
    }

    public LightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    private void setFont(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/light.ttf");
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
        }
        setTypeface(typeface);
    }
}
