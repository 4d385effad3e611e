/*
 * Checks that changing city from the profile finishes home, passes through both chooser screens
 * and reopens home with the city and instance reset to their defaults.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvolin.blueberry.ExpressChooserActivity;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.ShoppingLocationChooserActivity;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeCityJobTest extends WithServer {

    @Before
    public void setUp() {
        // Changing city is reached from the profile, so a logged-in customer is needed.
        AccountJobTest.logIn();
    }

    /** The chooser screens forward at once today, so changing city sets the default city again and reopens home. */
    @Test
    public void changeCityFromProfileReopensHomeWithTheDefaultCity() {
        HomeScreen home = AccountJobTest.homeOnProfile().get();
        // The city and instance are set to values other than the defaults, so the assertions below
        // can see them reset to "1" and "customer".
        GlobalMethods.saveValueInSharedPreferences(home, "city_id", "3");
        GlobalMethods.saveResponse("instance", "express");

        home.findViewById(R.id.changeCityView).performClick();
        // Home finishes at once, so the chain of new screens replaces it rather than stacking on
        // it.
        assertTrue(home.isFinishing());
        ShoppingLocationChooserActivity chooser = next(home, ShoppingLocationChooserActivity.class);
        ExpressChooserActivity express = next(chooser, ExpressChooserActivity.class);
        HomeScreen newHome = next(express, HomeScreen.class);

        assertEquals("1", GlobalMethods.getFromSharedPreferences(newHome, "city_id"));
        assertEquals("customer", GlobalMethods.getResponse("instance"));
        assertFalse(newHome.isFinishing());
    }
}
