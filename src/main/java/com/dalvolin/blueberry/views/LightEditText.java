package com.dalvolin.blueberry.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's light font (assets/fonts/light.ttf).
 */
public class LightEditText extends EditText {

    private static Typeface typeface;

    public LightEditText(Context context) {
        super(context);
        setFont(context);
    }

    public LightEditText(Context context, AttributeSet attrs) {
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
