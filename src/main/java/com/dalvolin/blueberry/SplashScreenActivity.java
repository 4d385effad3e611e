package com.dalvolin.blueberry;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dalvolin.blueberry.utilities.GPSTracker;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;

/**
 * Launcher and notification target. Creates the GPS tracker and stores the FCM token as "device_id"
 * (read by LoginScreen and ManageAccount), then opens ShoppingLocationChooserActivity.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        GlobalData.gpsTracker = new GPSTracker(this);

        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
        }
        // No token yet: keep the one stored earlier ("" if none).
        if (token == null) {
            token = GlobalMethods.getFromSharedPreferences(this, "device_id");
        }
        GlobalMethods.saveValueInSharedPreferences(this, "device_id", token);

        startActivity(new Intent(SplashScreenActivity.this, ShoppingLocationChooserActivity.class));
        finish();
    }
}
