/*
 * Checks that a sort order picked in SortbyScreen reorders products, both in the tabs of
 * ProductsScreen and in the grid of search results. sortBy drives the round trip: it taps Sort,
 * picks an option on the SortbyScreen that opens, hands that screen's result back to the caller by
 * hand and idles the main looper. The sort recreates ProductsScreen, so that test reads the new
 * instance from its ActivityController. The search tests keep the same grid and wait until its
 * cards change.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.jobs.BrowseJobTest.click;
import static com.dalvolin.blueberry.jobs.BrowseJobTest.names;
import static com.dalvolin.blueberry.jobs.BrowseJobTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.ProductsScreen;
import com.dalvolin.blueberry.ProductsSearchScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.SortbyScreen;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Sorting a product list with SortbyScreen, on ProductsScreen and on search results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SortJobTest extends WithServer {

    /** Taps Sort on screen, picks choice in SortbyScreen and hands its result back as Android would. */
    private static void sortBy(Activity screen, String choice) {
        click(screen, "Sort");
        SortbyScreen sort = next(screen, SortbyScreen.class);
        click(sort, choice);
        // Picking an option must finish the sort screen straight away, with its result already
        // set.
        assertTrue(sort.isFinishing());
        // Robolectric does not pass results between activities by itself; receiveResult matches
        // the sort screen's start intent to the caller's request and calls the caller's
        // onActivityResult with the result code and data.
        shadowOf(screen).receiveResult(sort.getIntent(), shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        // Runs the work onActivityResult posted to the main looper before the caller asserts on
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sortOnProductsScreenReloadsTheTabsInTheChosenOrder() {
        HomeScreen home = BrowseJobTest.shop();
        click(home, "Fruits");
        click(home, "Berries");
        // Built through a controller from the intent the home screen started, so the instance that
        // replaces this one after the sort can be fetched later.
        ActivityController<ProductsScreen> controller =
                Robolectric.buildActivity(ProductsScreen.class, shadowOf(home).getNextStartedActivity()).setup();
        ProductsScreen berries = controller.get();
        assertEquals(Arrays.asList("Fresh Blueberries", "Strawberries", "Blackberries"), tab(berries, 1));

        sortBy(berries, "Price: High to Low");
        // The sort recreates ProductsScreen; the old instance is stale from here on.
        assertNotSame(berries, controller.get());
        ProductsScreen sorted = controller.get();
        // High to Low: the reverse of the Low to High order the search test expects for the same
        // three berries.
        assertEquals(Arrays.asList("Blackberries", "Fresh Blueberries", "Strawberries"), tab(sorted, 1));
        assertEquals(Arrays.asList("Blackberries", "Fresh Blueberries", "Strawberries", "Oranges"), tab(sorted, 0));

        // The sort screen shows the choice in force when it opens again.
        click(sorted, "Sort");
        SortbyScreen again = next(sorted, SortbyScreen.class);
        assertTrue(((RadioButton) again.findViewById(R.id.sort_price_desc)).isChecked());
    }

    @Test
    public void sortOnSearchResultsKeepsTheSearchText() {
        ProductsSearchScreen results = SearchJobTest.results("berries");
        RecyclerView grid = results.findViewById(R.id.recyclerview_products);
        idleUntil(() -> grid.getChildCount() == 3);
        assertEquals(Arrays.asList("Fresh Blueberries", "Strawberries", "Blackberries"), names(grid));

        sortBy(results, "Price: Low to High");
        // Waiting on the count alone would pass at once, since the grid already holds the three
        // unsorted cards.
        idleUntil(() -> grid.getChildCount() == 3 && names(grid).get(0).equals("Strawberries"));
        // Idles further so the order is checked after any late update, not only at the first
        // moment the top card matches.
        TestBackend.idleFor(300);
        assertEquals(Arrays.asList("Strawberries", "Fresh Blueberries", "Blackberries"), names(grid));
    }

    @Test
    public void sortedResultsShowNoMrpOnACardSoldAtItsMrp() {
        ProductsSearchScreen results = SearchJobTest.results("roots");
        RecyclerView grid = results.findViewById(R.id.recyclerview_products);
        idleUntil(() -> grid.getChildCount() == 5);
        assertEquals("Carrots", names(grid).get(0));
        sortBy(results, "Price: Low to High");
        idleUntil(() -> grid.getChildCount() == 5 && names(grid).get(0).equals("Radish"));
        // Radish, first after a Low to High sort and so the cheapest, is sold at its MRP: its MRP
        // line is blank and only the price shows.
        assertEquals("", ((TextView) grid.getChildAt(0).findViewById(R.id.txt_product_a_mrp)).getText().toString());
        assertEquals("₹ 30.00", ((TextView) grid.getChildAt(0).findViewById(R.id.txt_product_a_price)).getText().toString());
    }
}
