/*
 * A TextView that takes the cached "regular" typeface from Fonts. It has only the XML inflation
 * constructor.
 */
package com.dalvolin.blueberry.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's regular font (assets/fonts/regular.ttf).
 */
public class RegularTextView extends TextView {

    public RegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Fonts.get(context, "regular"));
    }
}
