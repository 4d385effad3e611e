/*
 * Builds a dialog without a title, entirely in code, with a spinner and a "Please wait..." label
 * side by side. It has no buttons of its own.
 */
package com.dalvolin.blueberry.utilities;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * "Please wait" progress dialog shown while a request runs. Callers use show, hide and dismiss.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        // requestWindowFeature must run before setContentView, or the window throws. The order of
        // calls here keeps to that rule.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Converts 16 dp into pixels, for example 32 px at density 2.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        layout.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setText("Please wait...");
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);

        setContentView(layout);
    }
}
