/*
 * Records which app instance the user works with and a default city, then hands off to HomeScreen.
 * onCreate saves instance=customer and the default city, starts HomeScreen and finishes at once.
 * The wholesale and express listeners are still registered, because onCreate continues after
 * finish(). Wholesale switches the instance and rewrites API_DOMAIN by replacing "qaex" with "qa".
 * Express requires the launching intent's express_button extra to be "enabled". onResume resets
 * API_DOMAIN to SERVER plus "sapi/".
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

public class ExpressChooserActivity extends AppCompatActivity {

    private TextView wholesale;
    private TextView express;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_chooser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        wholesale = findViewById(R.id.wholesale);
        express = findViewById(R.id.express);

        GlobalMethods.saveResponse("instance", "customer");
        saveCityAndBlock();
        startActivity(new Intent(ExpressChooserActivity.this, HomeScreen.class));
        finish();

        wholesale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalMethods.saveResponse("instance", "wholesale");
                saveCityAndBlock();
                // Replaces every occurrence of "qaex" in the shared domain string.
                Constants.API_DOMAIN = Constants.API_DOMAIN.replace("qaex", "qa");
                startActivity(new Intent(ExpressChooserActivity.this, HomeScreen.class));
            }
        });

        express.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the extra from the launching intent. When it is not "enabled", the stored
                // "message" preference is shown as a long toast instead.
                if (ExpressChooserActivity.this.getIntent().getExtras().getString("express_button").equalsIgnoreCase("enabled")) {
                    GlobalMethods.saveResponse("instance", "express");
                    startActivity(new Intent(ExpressChooserActivity.this, HomeScreen.class));

                } else {
                    Toast.makeText(ExpressChooserActivity.this, GlobalMethods.getFromSharedPreferences(ExpressChooserActivity.this, "message"), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ExpressChooserActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getValueFromSharedPreferences(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ExpressChooserActivity.this);
        return preferences.getString(key, "");
    }

    /**
     * Writes fixed values for city and area (both ids are "1") with a synchronous commit,
     * replacing any earlier choice.
     */
    private void saveCityAndBlock(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ExpressChooserActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("city_id", "1");
        editor.putString("city_name", "Gurugram");
        editor.putString("area_id", "1");
        editor.commit();
    }

    /**
     * The signature fits an XML onClick handler. This screen finishes after opening the location
     * chooser.
     */
    public void changeCity(View v){
        startActivity(new Intent(ExpressChooserActivity.this, ShoppingLocationChooserActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a domain changed by the wholesale button lasts only until this
        // screen resumes again.
        Constants.API_DOMAIN = Constants.SERVER + "sapi/";
    }
}
