/*
 * Shows a fixed failure message; both the continue button and the back key close this screen and
 * return to whatever started it.
 */
package com.dalvolin.blueberry;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PaymentFail extends AppCompatActivity {

    private TextView reason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_fail);
        reason = (TextView) findViewById(R.id.reason);
        reason.setText("Sorry! Your order has failed" +"\n"+"Kindly go back and try again!");
    }

    public void onContinueClick(View view) {
        onBackPressed();
    }

    /**
     * Back calls finish directly, so onContinueClick and the back key end this screen the same
     * way.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
