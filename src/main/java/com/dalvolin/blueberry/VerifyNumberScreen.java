/*
 * Checks a one-time SMS code for the number passed as "mobileNumber". onCreate first clears
 * "logintype", so leaving the screen without a successful check leaves it empty. The code is sent
 * automatically once, and onResendClick sends it again on demand. onVerifyClick treats a non-null
 * uid from PhoneSignIn.verify as success, stores it and finishes with RESULT_OK.
 */
package com.dalvolin.blueberry;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvolin.blueberry.utilities.GlobalMethods;

import signin.PhoneSignIn;

/**
 * Verifies the number from LoginScreen with a one-time code sent by SMS. On success it stores
 * "logintype"="done" and "firebaseAuthId", which LoginScreen.onActivityResult reads.
 */
public class VerifyNumberScreen extends AppCompatActivity {

    private String mobileNumber;
    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_number_screen);
        setTitle("Verify number");

        mobileNumber = getIntent().getStringExtra("mobileNumber");
        GlobalMethods.saveValueInSharedPreferences(VerifyNumberScreen.this, "logintype", "");
        TextView number = (TextView) findViewById(R.id.number);
        code = (EditText) findViewById(R.id.code);
        number.setText("Enter the 6-digit code sent to " + mobileNumber);

        // A non-null bundle means the activity was recreated, for example after rotation, so
        // skipping the send here avoids a second SMS.
        if (savedInstanceState == null) {
            PhoneSignIn.sendCode(mobileNumber);
        }
    }

    public void onResendClick(View view) {
        PhoneSignIn.sendCode(mobileNumber);
        GlobalMethods.showToast(VerifyNumberScreen.this, "Code sent again.");
    }

    public void onVerifyClick(View view) {
        // The typed code is trimmed first. A null uid means it was rejected, so nothing is stored
        // and the screen stays open for another attempt.
        String uid = PhoneSignIn.verify(mobileNumber, code.getText().toString().trim());
        if (uid != null) {
            GlobalMethods.saveValueInSharedPreferences(VerifyNumberScreen.this, "logintype", "done");
            GlobalMethods.saveValueInSharedPreferences(VerifyNumberScreen.this, "firebaseAuthId", uid);
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            GlobalMethods.showToast(VerifyNumberScreen.this, "Invalid code. Please try again.");
        }
    }
}
