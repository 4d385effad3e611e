package com.dalvolin.blueberry.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's bold font (assets/fonts/bold.ttf).
 */
public class BoldTextView extends TextView {

    private static Typeface typeface;

    public BoldTextView(Context context) {
        super(context);
        setFont(context);
    }

    public BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    private void setFont(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/bold.ttf");
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT_BOLD;
            }
        }
        setTypeface(typeface);
    }
}
