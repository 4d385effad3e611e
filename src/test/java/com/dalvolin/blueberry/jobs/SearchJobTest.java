/*
 * Robolectric tests of searching from HomeScreen: the ProductsSearchScreen results grid, and
 * SearchScreen's suggestion and history lists. type fills the search box and fires the search
 * editor action; tap clicks a list row. Both are checked through the search_key extra of the
 * activity they start. results chains HomeScreen, SearchScreen and ProductsSearchScreen, and
 * ProductPageJobTest reuses it. In the history test, later SearchScreen instances show queries
 * entered on earlier ones, so history persists between them within a test.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.jobs.BrowseJobTest.click;
import static com.dalvolin.blueberry.jobs.BrowseJobTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.ProductsSearchScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.SearchScreen;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.models.CartProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Searching from HomeScreen: SearchScreen's history and suggestions, ProductsSearchScreen's results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SearchJobTest extends WithServer {

    /**
     * Set by the history test before openSearch runs, since openSearch reads it.
     */
    private HomeScreen home;

    private SearchScreen openSearch() {
        click(home, "Search");
        return next(home, SearchScreen.class);
    }

    /** Home, Search, query typed and sent: the results screen it opens. */
    static ProductsSearchScreen results(String query) {
        // BrowseJobTest.home supplies the starting HomeScreen.
        HomeScreen home = BrowseJobTest.home();
        click(home, "Search");
        SearchScreen search = next(home, SearchScreen.class);
        type(search, query);
        return next(search, ProductsSearchScreen.class);
    }

    /** Types query into the search box and presses the keyboard's search key. */
    private static void type(SearchScreen search, String query) {
        EditText box = search.findViewById(R.id.search);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Reads adapter items rather than child views, so rows scrolled off screen are counted
        // too.
        for (int i = 0; i < list.getCount(); i++) {
            out.add(list.getItemAtPosition(i).toString());
        }
        return out;
    }

    /** Taps row i of list and returns the search key of the results screen it opens. */
    private static String tap(SearchScreen search, ListView list, int i) {
        // The row's child view must exist before it can be clicked. i is passed both as the
        // position and as the row id.
        idleUntil(() -> list.getChildCount() > i);
        list.performItemClick(list.getChildAt(i), i, i);
        return shadowOf(search).getNextStartedActivity().getStringExtra("search_key");
    }

    @Test
    public void searchShowsTheMatchingProductsWithPrices() throws Exception {
        // One cart line is saved first, so the cart badge on the results screen reads "1".
        new CartProduct("3", "Oranges", "Citrus Co", "1", "80.00", "1", "kg", "", "customer").save();
        ProductsSearchScreen results = results("dairy");
        assertEquals("1", CartJobTest.badge(results.findViewById(R.id.img_products_cart)));
        assertEquals("dairy", ((TextView) results.findViewById(R.id.search_for)).getText().toString());
        RecyclerView grid = results.findViewById(R.id.recyclerview_products);
        idleUntil(() -> grid.getChildCount() == 2);
        // The order is pinned: Toned Milk first, then Cheddar Cheese.
        assertEquals(Arrays.asList("Toned Milk", "Cheddar Cheese"), names(grid));
        View cheese = grid.getChildAt(1);
        assertEquals("₹ 230.00", ((TextView) cheese.findViewById(R.id.txt_product_a_price)).getText().toString());
        assertEquals("₹ 260", ((TextView) cheese.findViewById(R.id.txt_product_a_mrp)).getText().toString());
        // MRP 260 and price 230 give 30 / 260 ≈ 11.5%, shown as "12%".
        assertEquals("12%\noff", ((TextView) cheese.findViewById(R.id.percentagedisctxt)).getText().toString());
        assertEquals("200 g", ((TextView) cheese.findViewById(R.id.txt_product_a_counter)).getText().toString());
    }

    @Test
    public void historyKeepsTheLastFiveDistinctSearchesAndSuggestionsSearch() {
        home = BrowseJobTest.home();
        SearchScreen search = openSearch();
        ListView suggestions = search.findViewById(R.id.listview_search_recommended);
        // The suggestions are shown before anything has been searched.
        assertEquals(Arrays.asList("Ethnic Wear", "Summer Clothes", "Party Wear"), rows(suggestions));
        assertEquals(0, ((ListView) search.findViewById(R.id.listview_search_previous)).getCount());
        // A query of only spaces starts no activity, so getNextStartedActivity returns null.
        type(search, "   ");
        assertNull(shadowOf(search).getNextStartedActivity());
        // Each query starts a results screen whose search_key is the query exactly as typed, case
        // included.
        for (String query : new String[]{"milk", "cheese", "MILK"}) {
            type(search, query);
            assertEquals(query, shadowOf(search).getNextStartedActivity().getStringExtra("search_key"));
        }
        // Tapping a suggestion searches its text.
        assertEquals("Party Wear", tap(search, suggestions, 2));

        SearchScreen again = openSearch();
        ListView history = again.findViewById(R.id.listview_search_previous);
        // Newest first. Only "MILK" is left of milk and MILK, so a repeat that differs only in
        // case replaces the older entry.
        assertEquals(Arrays.asList("Party Wear", "MILK", "cheese"), rows(history));
        // Tapping a history row searches that entry again.
        assertEquals("cheese", tap(again, history, 2));
        for (String query : new String[]{"a", "b", "c"}) {
            type(again, query);
        }
        // After three more searches, five entries remain, newest first.
        assertEquals(Arrays.asList("c", "b", "a", "cheese", "MILK"), rows((ListView) openSearch().findViewById(R.id.listview_search_previous)));
    }
}
