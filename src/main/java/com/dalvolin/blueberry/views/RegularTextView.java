package com.dalvolin.blueberry.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's regular font (assets/fonts/regular.ttf).
 */
public class RegularTextView extends TextView {

    private static Typeface typeface;

    public RegularTextView(Context context) {
        super(context);
        setFont(context);
    }

    public RegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    private void setFont(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/regular.ttf");
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
        }
        setTypeface(typeface);
    }
}
