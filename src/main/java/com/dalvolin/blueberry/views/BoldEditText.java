/*
 * An EditText that takes the cached "bold" typeface from Fonts. It has only the XML inflation
 * constructor.
 */
package com.dalvolin.blueberry.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's bold font (assets/fonts/bold.ttf).
 */
public class BoldEditText extends EditText {

    public BoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Fonts.get(context, "bold"));
    }
}
