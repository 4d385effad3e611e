/*
 * An EditText that takes the cached "light" typeface from Fonts. It has only the XML inflation
 * constructor.
 */
package com.dalvolin.blueberry.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's light font (assets/fonts/light.ttf).
 */
public class LightEditText extends EditText {

    public LightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Fonts.get(context, "light"));
    }
}
