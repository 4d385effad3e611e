package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalvolin.blueberry.ExpressChooserActivity;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.ShoppingLocationChooserActivity;
import com.dalvolin.blueberry.SplashScreenActivity;
import com.dalvolin.blueberry.TestBackend;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    private ReplacementServer server;

    @Before
    public void startServer() {
        server = TestBackend.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherReachesHomeWithBannerAndTabs() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShoppingLocationChooserActivity location = next(splash, ShoppingLocationChooserActivity.class);
        ExpressChooserActivity express = next(location, ExpressChooserActivity.class);
        HomeScreen home = next(express, HomeScreen.class);

        ImageView banner = home.findViewById(R.id.banner);
        idleUntil(() -> banner.getDrawable() != null);
        TabLayout tabs = home.findViewById(R.id.tablayout_home);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Featured", tabs.getTabAt(0).getText().toString());
        assertEquals("Shop", tabs.getTabAt(1).getText().toString());
        assertNotNull(home.findViewById(R.id.img_home_cart));
    }
}
