/*
 * Starts the app from its launcher screen against the test server and checks the home screen it
 * lands on. Each screen is taken from the one before it through next, in the order splash,
 * location chooser, express chooser, home. A cart row saved before launch must appear as a badge
 * count of one. The banner must load an image and the home tabs must be exactly Featured and Shop.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.dalvolin.blueberry.ExpressChooserActivity;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.ShoppingLocationChooserActivity;
import com.dalvolin.blueberry.SplashScreenActivity;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.utilities.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends WithServer {

    @Test
    public void launcherReachesHomeWithBannerAndTabs() {
        // one product already in the cart of the "customer" shop instance, which the start selects
        new CartProduct("1", "Fresh Blueberries", "Blueberry Farms", "250 g", "149", "2", "g", "", "customer").save();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShoppingLocationChooserActivity location = next(splash, ShoppingLocationChooserActivity.class);
        ExpressChooserActivity express = next(location, ExpressChooserActivity.class);
        HomeScreen home = next(express, HomeScreen.class);

        ImageView banner = home.findViewById(R.id.banner);
        // Glide replaces the placeholder with the slider image the server names
        idleUntil(() -> banner.getDrawable() instanceof BitmapDrawable);
        TabLayout tabs = home.findViewById(R.id.tablayout_home);
        // Exactly two tabs; an extra tab would fail here even if the first two match.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Featured", tabs.getTabAt(0).getText().toString());
        assertEquals("Shop", tabs.getTabAt(1).getText().toString());
        ImageView cart = home.findViewById(R.id.img_home_cart);
        // The cart icon must be a LayerDrawable whose ic_badge layer holds a BadgeDrawable.
        assertTrue(((LayerDrawable) cart.getDrawable()).findDrawableByLayerId(R.id.ic_badge) instanceof BadgeDrawable);
        assertEquals(1, HomeScreen.badgeCounter);
    }
}
