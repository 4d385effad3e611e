package com.dalvolin.blueberry;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.google.firebase.FirebaseApp;

/** Sets up the local database, the stored responses and Firebase when the app process starts. */
public class BlueberryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        GlobalMethods.init(this);
        FirebaseApp.initializeApp(this);
    }
}
