/*
 * A TextView that takes the cached "bold" typeface from Fonts. It has only the XML inflation
 * constructor.
 */
package com.dalvolin.blueberry.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's bold font (assets/fonts/bold.ttf).
 */
public class BoldTextView extends TextView {

    public BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Fonts.get(context, "bold"));
    }
}
