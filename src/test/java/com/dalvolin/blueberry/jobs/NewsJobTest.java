/*
 * Opens the home screen and taps the drawer's news entry. It checks that the news list fills with
 * two rows under a "News" title, then waits until each row's header banner has an image.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsJobTest extends WithServer {

    @Test
    public void drawerNewsShowsTheNewsBanners() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.nav_news).performClick();
        // The list may not exist straight after the click, so the poll checks for null before
        // counting its children. Two children means both news rows are laid out.
        idleUntil(() -> home.findViewById(R.id.recyclerview_news) != null
                && ((RecyclerView) home.findViewById(R.id.recyclerview_news)).getChildCount() == 2);
        assertEquals("News", ((TextView) home.findViewById(R.id.action_bar_title)).getText().toString());
        RecyclerView list = home.findViewById(R.id.recyclerview_news);
        for (int i = 0; i < 2; i++) {
            ImageView banner = list.getChildAt(i).findViewById(R.id.img_featured_a_header);
            // `banner` is a new local on each pass, so each lambda captures its own row's image
            // view.
            idleUntil(() -> banner.getDrawable() != null);
        }
    }
}
