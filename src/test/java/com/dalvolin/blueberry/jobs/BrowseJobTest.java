/*
 * Browsing tests that start from HomeScreen as ExpressChooserActivity opens it. Against the
 * server's seed catalogue they check the Shop categories, the "This week" cards, the Featured
 * banners, and ProductsScreen's tabs, grids and category drop-down. The static helpers find views
 * by text, tap the nearest clickable ancestor, and read product names and tab titles. Grids are
 * read through their laid-out children, which is why the class asks for a 2000dp-tall screen; the
 * paging tests use 700dp so that scrolling reaches the end of a page.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.ExpressChooserActivity;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.ProductsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ReplacementServer;

/** Browsing from HomeScreen: Shop categories and "This week" cards, Featured banners, ProductsScreen tabs and drop-down. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class BrowseJobTest extends WithServer {

    /** HomeScreen as the app opens it (ExpressChooserActivity saves instance, city and area first). */
    static HomeScreen home() {
        return next(Robolectric.buildActivity(ExpressChooserActivity.class).setup().get(), HomeScreen.class);
    }

    /** HomeScreen with its Shop tab chosen and the categories loaded. */
    static HomeScreen shop() {
        HomeScreen home = home();
        ((TabLayout) home.findViewById(R.id.tablayout_home)).getTabAt(1).view.performClick();
        RecyclerView categories = home.findViewById(R.id.recyclerview_shop_category);
        // Four laid-out category rows mean the list has arrived.
        idleUntil(() -> categories.getChildCount() == 4);
        return home;
    }

    /** The first visible view under root showing exactly text. */
    static View withText(View root, String text) {
        // Only the view's own visibility is checked, so children of a hidden group are still
        // searched.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view showing text once it is there; the tap lands on the nearest clickable view around it. */
    static void click(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // Waits for the text to appear, since the content comes from server replies.
        idleUntil(() -> withText(root, text) != null);
        View view = withText(root, text);
        // The text has to sit inside some clickable view; the walk climbs until it finds one, such
        // as a row whose label is not clickable itself.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The product names a grid shows, in order. */
    static List<String> names(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only laid-out children are read, so rows scrolled out of view are left out.
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.txt_product_a_name)).getText().toString());
        }
        return out;
    }

    /** The grid of the page the pager shows for tab (after a recreate, the page fragment Android restored). */
    static RecyclerView tabGrid(ProductsScreen screen, int tab) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". The same
        // tag also finds a fragment the FragmentManager restored. The page must already exist.
        Fragment page = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_products + ":" + tab);
        return page.getView().findViewById(R.id.recyclerview_products);
    }

    static List<String> tabTitles(Activity screen) {
        TabLayout tabs = screen.findViewById(R.id.tablayout_products);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(tabs.getTabAt(i).getText().toString());
        }
        return out;
    }

    /** Waits until the tab's grid shows its products and returns their names. */
    static List<String> tab(ProductsScreen screen, int tab) {
        RecyclerView grid = tabGrid(screen, tab);
        // A child in the grid means the tab's first reply has been shown.
        idleUntil(() -> grid.getChildCount() > 0);
        return names(grid);
    }

    @Test
    public void shopSubCategoryOpensTabsEachListingItsOwnProducts() {
        HomeScreen home = shop();
        RecyclerView categories = home.findViewById(R.id.recyclerview_shop_category);
        // The first category row is the "All Products" entry.
        assertEquals("All Products", ((TextView) categories.getChildAt(0).findViewById(R.id.txt_category_a_name)).getText().toString());
        // Fruits opens its sub-categories, and Berries then launches ProductsScreen.
        click(home, "Fruits");
        click(home, "Berries");

        ProductsScreen fruits = next(home, ProductsScreen.class);
        assertEquals("Fruits", ((TextView) fruits.findViewById(R.id.category_name)).getText().toString());
        // The tabs are an All tab followed by the sub-categories, with the picked one selected,
        // here position 1.
        assertEquals(Arrays.asList("All Fruits", "Berries", "Citrus"), tabTitles(fruits));
        assertEquals(1, ((TabLayout) fruits.findViewById(R.id.tablayout_products)).getSelectedTabPosition());
        // The All tab lists every product of the category, while each sub-category tab lists only
        // its own.
        assertEquals(Arrays.asList("Fresh Blueberries", "Strawberries", "Oranges", "Blackberries"), tab(fruits, 0));
        assertEquals(Arrays.asList("Fresh Blueberries", "Strawberries", "Blackberries"), tab(fruits, 1));
        assertEquals(Arrays.asList("Oranges"), tab(fruits, 2));

        // The category drop-down lists the categories by their sorting and reopens the screen for the one picked.
        fruits.findViewById(R.id.category_name).performClick();
        ListView dropDown = fruits.findViewById(R.id.listview_products_category);
        assertEquals(View.VISIBLE, dropDown.getVisibility());
        assertEquals(3, dropDown.getCount());
        assertEquals(Arrays.asList("Fruits", "Vegetables", "Dairy"),
                Arrays.asList(dropDown.getItemAtPosition(0), dropDown.getItemAtPosition(1), dropDown.getItemAtPosition(2)));
        // Picking Dairy at position 2 finishes this screen and opens a new one for Dairy.
        dropDown.performItemClick(dropDown.getChildAt(2), 2, 2);
        ProductsScreen dairy = next(fruits, ProductsScreen.class);
        assertTrue(fruits.isFinishing());
        assertEquals(Arrays.asList("All Dairy", "Milk", "Cheese"), tabTitles(dairy));
        // Tab 2 is Cheese.
        assertEquals(Arrays.asList("Cheddar Cheese"), tab(dairy, 2));
    }

    @Test
    public void thisWeekCardsAndFeaturedBannerListFlaggedProducts() {
        HomeScreen home = shop();
        click(home, "On Sale");
        ProductsScreen week = next(home, ProductsScreen.class);
        // The tapped card's tab comes last and is selected: On Sale here, Your Pick in the next
        // check.
        assertEquals(Arrays.asList("New", "Your Pick", "On Sale"), tabTitles(week));
        assertEquals(2, ((TabLayout) week.findViewById(R.id.tablayout_products)).getSelectedTabPosition());
        assertEquals(Arrays.asList("Fresh Blueberries", "Spinach"), tab(week, 0));
        assertEquals(Arrays.asList("Oranges", "Toned Milk"), tab(week, 1));
        assertEquals(Arrays.asList("Strawberries", "Carrots", "Cheddar Cheese"), tab(week, 2));

        click(home, "Your Pick");
        ProductsScreen picks = next(home, ProductsScreen.class);
        assertEquals(Arrays.asList("New", "On Sale", "Your Pick"), tabTitles(picks));
        assertEquals(2, ((TabLayout) picks.findViewById(R.id.tablayout_products)).getSelectedTabPosition());
        assertEquals(Arrays.asList("Fresh Blueberries", "Spinach"), tab(picks, 0));
        assertEquals(Arrays.asList("Oranges", "Toned Milk"), tab(picks, 2));

        ((TabLayout) home.findViewById(R.id.tablayout_home)).getTabAt(0).view.performClick();
        RecyclerView banners = home.findViewById(R.id.recyclerview_featured);
        // Tab 0 shows the Featured banners; three children mean they have loaded.
        idleUntil(() -> banners.getChildCount() == 3);
        banners.getChildAt(1).findViewById(R.id.img_featured_a_header).performClick();
        ProductsScreen featured = next(home, ProductsScreen.class);
        // A banner opens ProductsScreen under the banner's title, and its first tab lists the same
        // products as New.
        assertEquals("This Week on BlueBury", ((TextView) featured.findViewById(R.id.category_name)).getText().toString());
        assertEquals(Arrays.asList("Fresh Blueberries", "Spinach"), tab(featured, 0));
    }

    @Test
    @Config(qualifiers = "w411dp-h700dp")
    public void allProductsTabsAndGridPagesOnScroll() {
        HomeScreen home = shop();
        click(home, "All Products");
        ProductsScreen all = next(home, ProductsScreen.class);
        assertEquals(Arrays.asList("All Products", "Fruits", "Vegetables", "Dairy"), tabTitles(all));
        RecyclerView grid = tabGrid(all, 0);
        idleUntil(() -> grid.getAdapter().getItemCount() > 0);
        // The first page holds 10 products.
        assertEquals(10, grid.getAdapter().getItemCount());
        // Scrolling to the end requests the next page, which brings the total to 12.
        grid.scrollBy(0, 5000);
        idleUntil(() -> grid.getAdapter().getItemCount() == 12);
        grid.scrollBy(0, 5000);
        // A further scroll finds nothing more, so the count stays at 12.
        TestBackend.idleFor(300);
        assertEquals(12, grid.getAdapter().getItemCount());
        RecyclerView vegetables = tabGrid(all, 2);
        // The Vegetables tab loads its own 6 products separately.
        idleUntil(() -> vegetables.getAdapter().getItemCount() == 6);
    }

    @Test
    @Config(qualifiers = "w411dp-h700dp")
    public void aPageThatFailedLoadsOnTheNextScroll() {
        HomeScreen home = shop();
        click(home, "All Products");
        RecyclerView grid = tabGrid(next(home, ProductsScreen.class), 0);
        idleUntil(() -> grid.getAdapter().getItemCount() == 10);
        // The port is kept so the restarted server answers at the address Constants still hold.
        int port = server.port();
        server.stop();
        grid.scrollBy(0, 5000);
        // The page request fails while the server is down, so the grid keeps its first page.
        TestBackend.idleFor(500);
        assertEquals(10, grid.getAdapter().getItemCount());
        // Reassigning server lets WithServer's @After stop the new instance.
        server = ReplacementServer.start(port);
        // Scrolling back a little and then down again triggers the page request once more.
        grid.scrollBy(0, -100);
        grid.scrollBy(0, 5000);
        idleUntil(() -> grid.getAdapter().getItemCount() == 12);
    }

    @Test
    public void dropDownOpensACategoryWithoutSubCategoriesOnItsAllTab() throws Exception {
        ((List<JSONObject>) TestBackend.field(ReplacementServer.class, server, "categories")).get(2).put("sub_category", new JSONArray());
        // The server's categories list was changed directly above, emptying the sub-categories of
        // entry 2, which the drop-down shows as Dairy.
        HomeScreen home = shop();
        click(home, "Fruits");
        click(home, "Berries");
        ProductsScreen fruits = next(home, ProductsScreen.class);
        fruits.findViewById(R.id.category_name).performClick();
        ListView dropDown = fruits.findViewById(R.id.listview_products_category);
        dropDown.performItemClick(dropDown.getChildAt(2), 2, 2);
        ProductsScreen dairy = next(fruits, ProductsScreen.class);
        // With no sub-categories only the All tab is left, and it lists both dairy products.
        assertEquals(Arrays.asList("All Dairy"), tabTitles(dairy));
        assertEquals(Arrays.asList("Toned Milk", "Cheddar Cheese"), tab(dairy, 0));
    }

    @Test
    public void backFromASectionShowsTheDashboardWithItsLogoAndBanners() {
        HomeScreen home = home();
        // Kept to tell the rebuilt banner list apart from this one.
        View banners = home.findViewById(R.id.recyclerview_featured);
        home.findViewById(R.id.nav_news).performClick();
        // A drawer section shows a title in the action bar.
        assertEquals(View.VISIBLE, home.findViewById(R.id.action_bar_title).getVisibility());
        // Back returns to the dashboard, which swaps the title for the logo and its label.
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.action_bar_title).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.action_bar_logo).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.action_bar_logo_label).getVisibility());
        // The dashboard's views are rebuilt, so the test waits for a new banner list showing its
        // three banners.
        idleUntil(() -> home.findViewById(R.id.recyclerview_featured) != banners
                && ((RecyclerView) home.findViewById(R.id.recyclerview_featured)).getChildCount() == 3);
        ((RecyclerView) home.findViewById(R.id.recyclerview_featured)).getChildAt(1).findViewById(R.id.img_featured_a_header).performClick();
        // The rebuilt banners still open ProductsScreen.
        next(home, ProductsScreen.class);
    }
}
