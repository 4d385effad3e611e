/*
 * Robolectric tests that drive the catalogue against the test server: from HomeActivity's category
 * list to a product listing, its filters, search, paging and pull-to-refresh, and then a product's
 * details page. openListing starts every test. It reaches HomeActivity through OlderHomeJobTest's
 * helpers, taps a sub-category, and builds ProductListingActivity from the intent that tap
 * started. names waits for the listing's adapter and reads each row. Cart state is checked in the
 * CartProduct table and reviews through TestBackend.api. The static Constants.API_DOMAIN is
 * changed in one test and set back before it ends, because other tests share it.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.field;
import static com.dalvolin.blueberry.TestBackend.idleFor;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvolin.blueberry.HomeActivity;
import com.dalvolin.blueberry.ImageViewActivity;
import com.dalvolin.blueberry.ProductDetailsActivity;
import com.dalvolin.blueberry.ProductListingActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.fragments.CategoryListingFragment;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 19, catalogue: HomeActivity's categories → ProductListingActivity → ProductDetailsActivity. */
@RunWith(RobolectricTestRunner.class)
public class OlderShopJobTest extends WithServer {

    /** From the launcher entry, HomeActivity's category list, tapping sub-category sub of category cat; the listing as the adapter starts it. */
    static ActivityController<ProductListingActivity> openListing(int cat, int sub) {
        // HomeActivity is reached with OlderHomeJobTest's helpers, which are given a one-element
        // GoogleMap array.
        HomeActivity home = OlderHomeJobTest.longPress(OlderHomeJobTest.launch(new GoogleMap[1]));
        // A one-element array lets the idleUntil lambda below read a value that the loop assigns,
        // since a lambda may only capture effectively final locals.
        RecyclerView[] cats = new RecyclerView[1];
        // If several CategoryListingFragments are attached, the last one found is used. If there
        // are none, cats[0] stays null and the wait below throws.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryListingFragment) {
                cats[0] = f.getView().findViewById(R.id.recyclerView);
            }
        }
        // findViewHolderForAdapterPosition returns null until the row at cat has been laid out, so
        // the wait checks both that the three categories have loaded and that the chosen row is
        // bound.
        idleUntil(() -> cats[0].getAdapter().getItemCount() == 3 && cats[0].findViewHolderForAdapterPosition(cat) != null);
        // Each category row holds its own nested RecyclerView of sub-categories.
        RecyclerView subs = cats[0].findViewHolderForAdapterPosition(cat).itemView.findViewById(R.id.recyclerView);
        // getChildAt takes an index among the laid-out children, not an adapter position. The two
        // are the same only while every sub-category row is on screen.
        subs.getChildAt(sub).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so it can be read only
        // once.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductListingActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible. The controller itself is
        // returned so tests can pause the activity and deliver new intents.
        return Robolectric.buildActivity(ProductListingActivity.class, intent).setup();
    }

    /** The product names the listing holds, once it holds count of them. */
    static List<String> names(ProductListingActivity listing, int count) {
        RecyclerView list = listing.findViewById(R.id.recyclerView);
        // With count 0 the wait ends once the adapter is empty, the loop is skipped and an empty
        // list is returned.
        idleUntil(() -> list.getAdapter().getItemCount() == count);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Only rows near the screen get a view holder, so each position is scrolled to and the
            // main looper is idled so layout binds it before it is read.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            out.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.product_name));
        }
        // Scrolling back to the top lets callers look up position 0 right afterwards.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * computeScroll advances the panel's settle animation, a step that normally happens during
     * drawing. Robolectric does not draw, so the state is only reached if each poll calls it.
     */
    private static void settle(SlidingUpPanelLayout panel, SlidingUpPanelLayout.PanelState state) {
        idleUntil(() -> {
            panel.computeScroll();
            return panel.getPanelState() == state;
        });
    }

    /** Opens a filter row's dialog, ticks the given items and presses its button. */
    private static void choose(View row, Integer... which) {
        // Clicking a filter row shows a MaterialDialog, which is then taken as the most recent
        // dialog.
        row.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A non-null selection array marks a multi-choice list, which gets every given index. A
        // single-choice list takes only the first index.
        if (dialog.getSelectedIndices() != null) {
            dialog.setSelectedIndices(which);
        } else {
            dialog.setSelectedIndex(which[0]);
        }
        // Nothing is applied until the positive button is pressed.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void subCategoryListsItsProductsAndAddsToCart() throws Exception {
        // Sub-category 0 of category 0 is Fruits > Berries.
        ProductListingActivity listing = openListing(0, 0).get();
        assertEquals("Fruits > Berries", text(listing.getWindow().getDecorView(), R.id.category_value));
        assertEquals(asList("Fresh Blueberries", "Strawberries", "Blackberries"), names(listing, 3));
        RecyclerView list = listing.findViewById(R.id.recyclerView);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Price: 149.00 KD", text(row, R.id.product_price));
        // The products are asked for the city and block that HomeActivity stored.
        JSONObject asked = (JSONObject) field(ProductListingActivity.class, listing, "inputObject");
        assertEquals(PreferenceManager.getDefaultSharedPreferences(listing).getString("area_id", ""), asked.getString("area_id"));
        FloatingActionButton checkout = listing.findViewById(R.id.fab);
        // The checkout button stays hidden while the cart is empty.
        assertTrue(checkout.isOrWillBeHidden());

        // Add puts one unit in the cart and plus raises it to 2. The CartProduct row for product 1
        // holds that quantity as the string "2".
        row.findViewById(R.id.add).performClick();
        row.findViewById(R.id.plus).performClick();
        CartProduct line = new Select().from(CartProduct.class).where("product_id=?", "1").executeSingle();
        assertEquals("2", line.getProduct_qty());
        assertEquals("2", text(row, R.id.qty));
        assertEquals(View.VISIBLE, row.findViewById(R.id.cart_actions).getVisibility());
        assertTrue(checkout.isOrWillBeShown());

        // Press and hold on the image shows it large until the finger lifts.
        int[] at = new int[2];
        row.findViewById(R.id.product_image).getLocationInWindow(at);
        // obtain takes (downTime, eventTime, action, x, y, metaState). The point is 10 px inside
        // the image's window position, so the touch lands on the image when it is dispatched
        // through the activity.
        listing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The lift comes 800 ms after the press, at the same spot, and it dismisses the enlarged
        // image.
        listing.dispatchTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void outOfStockRowCantBeAddedAndLeavesOtherRowsAddable() {
        // Sub-category 1 of category 1 lists five products, and the first, Carrots, is out of
        // stock.
        ProductListingActivity roots = openListing(1, 1).get();
        assertEquals(asList("Carrots", "Beetroot", "Radish", "Sweet Potato", "Ginger"), names(roots, 5));
        RecyclerView list = roots.findViewById(R.id.recyclerView);
        Button carrots = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add);
        Button beetroot = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add);
        assertEquals("Out of Stock", carrots.getText().toString());
        assertFalse(carrots.isEnabled());
        assertEquals("Add", beetroot.getText().toString());
        assertTrue(beetroot.isEnabled());
    }

    @Test
    public void filtersSearchSuggestionsAndRefreshNarrowAndRestoreTheList() throws Exception {
        ActivityController<ProductListingActivity> controller = openListing(0, 0);
        ProductListingActivity listing = controller.get();
        names(listing, 3);
        // Scrolling down asks for the page after the last product (none here).
        ((RecyclerView) listing.findViewById(R.id.recyclerView)).scrollBy(0, 100);

        // The toolbar's filter opens the panel; its spinners: "New" only, applied (closing the panel), then reset.
        SlidingUpPanelLayout panel = listing.findViewById(R.id.sliding_layout);
        // clickMenuItem calls the activity's options-item handling, just as a toolbar tap would.
        shadowOf(listing).clickMenuItem(R.id.action_filter);
        settle(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        ((Spinner) listing.findViewById(R.id.see)).setSelection(1);
        listing.findViewById(R.id.apply).performClick();
        settle(panel, SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertEquals(asList("Fresh Blueberries"), names(listing, 1));
        // Reset clears the spinner filter, and the full three products come back.
        listing.findViewById(R.id.reset_search).performClick();
        names(listing, 3);

        // Dialogs: price "> 2 KD" (MRP up to 200) and brand, applied by the panel's search button.
        choose(listing.findViewById(R.id.price_filter), 4);
        assertEquals("Price : > 2 KD", text(listing.findViewById(R.id.price_filter), R.id.price_value));
        choose(listing.findViewById(R.id.brand_filter), 1);
        assertEquals("Brand : Blueberry Farms", text(listing.findViewById(R.id.brand_filter), R.id.brand_value));
        listing.findViewById(R.id.search).performClick();
        assertEquals(asList("Fresh Blueberries", "Strawberries"), names(listing, 2));
        choose(listing.findViewById(R.id.brand_filter), 2);
        listing.findViewById(R.id.search).performClick();
        names(listing, 0);
        listing.findViewById(R.id.reset_search).performClick();
        names(listing, 3);

        // The toolbar search, as the system delivers it, lists the matches and is kept as a suggestion.
        controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "blackberries")).resume();
        assertEquals(asList("Blackberries"), names(listing, 1));
        // The suggestions provider is queried on the standard search-suggestion path, with "black"
        // as the typed prefix in selectionArgs.
        Uri suggest = Uri.parse("content://com.dalvolin.blueberry.providers.SearchSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        idleUntil(() -> {
            // The query repeats until the term appears, because the suggestion is stored after the
            // search. try-with-resources closes the cursor on every poll.
            try (Cursor c = listing.getContentResolver().query(suggest, null, null, new String[]{"black"}, null)) {
                return c.moveToFirst() && c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).equals("blackberries");
            }
        });

        // Pull to refresh reloads the first page without the search term. (The pull gesture ends in a spinner
        // animation that calls the listener when drawn; Robolectric does not draw, so the listener is called.)
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, listing.findViewById(R.id.swipeRefreshLayout), "mListener")).onRefresh();
        // The refresh drops the search term, so all three products return.
        names(listing, 3);
    }

    @Test
    public void searchResultsPageOnWithTheirTermAndPagingResumesAfterANetworkError() {
        ActivityController<ProductListingActivity> controller = openListing(0, 0);
        ProductListingActivity listing = controller.get();
        names(listing, 3);
        RecyclerView list = listing.findViewById(R.id.recyclerView);
        controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "strawberries")).resume();
        // The search result replaces the three-item list with one item.
        assertEquals(asList("Strawberries"), names(listing, 1));
        // Scrolling down asks for the search's next page: none, so no other berries join.
        list.scrollBy(0, 100);
        // The one-second idle gives any page request time to land before the list is checked
        // again.
        idleFor(1000);
        assertEquals(asList("Strawberries"), names(listing, 1));

        // With the network down the next page fails; once it is back, scrolling asks again.
        String api = Constants.API_DOMAIN;
        Constants.API_DOMAIN = "http://127.0.0.1:1/sapi/";
        // Scrolling up and then down again fires the load-more listener a second time.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100);
        // This keeps the request object of the page load that is expected to fail.
        Object failed = field(ProductListingActivity.class, listing, "inputObject");
        idleFor(1000);
        Constants.API_DOMAIN = api;
        list.scrollBy(0, -100);
        list.scrollBy(0, 100);
        // A different inputObject shows that a new page request was built after the failure, so
        // paging did not stay stuck.
        assertNotSame(failed, field(ProductListingActivity.class, listing, "inputObject"));
    }

    @Test
    public void productPageShowsDetailsTogglesCartAndTakesAReview() throws Exception {
        ProductListingActivity listing = openListing(0, 0).get();
        names(listing, 3);
        RecyclerView list = listing.findViewById(R.id.recyclerView);
        // The info button opens the product's details page, and next builds the activity that was
        // started.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.info).performClick();
        ProductDetailsActivity page = next(listing, ProductDetailsActivity.class);
        View root = page.getWindow().getDecorView();

        RecyclerView images = page.findViewById(R.id.imageRecyclerView), ingredients = page.findViewById(R.id.ingredientsRecyclerView),
                related = page.findViewById(R.id.recyclerView);
        // The wait is for both nutrient rows to be in the adapter and laid out, since they are
        // read as child views below.
        idleUntil(() -> ingredients.getAdapter().getItemCount() == 2 && ingredients.getChildCount() == 2);
        assertEquals("Fresh Blueberries", text(root, R.id.product_name));
        assertEquals("149.00 Rs.", text(root, R.id.product_price));
        assertEquals("125g", text(root, R.id.product_size));
        assertEquals("1 Reviews", text(root, R.id.review_count));
        assertEquals(4.0f, ((RatingBar) page.findViewById(R.id.product_rating)).getRating(), 0.01f);
        assertEquals("Energy", text(ingredients.getChildAt(0), R.id.ingredient_name));
        assertEquals("57 kcal", text(ingredients.getChildAt(0), R.id.ingredient_qty));
        assertEquals(2, images.getAdapter().getItemCount());
        assertEquals(3, related.getAdapter().getItemCount());
        assertEquals("Strawberries", text(related.getChildAt(0), R.id.related_product_name));

        // The second thumbnail becomes the big image, which opens full screen.
        images.getChildAt(1).performClick();
        // Clicking a thumbnail stores its URL in the static GlobalData.selected_image_url.
        // server.baseUrl() comes from WithServer.
        assertEquals(server.baseUrl() + "images/product_purple.png", GlobalData.selected_image_url);
        page.findViewById(R.id.productImage).performClick();
        assertEquals(ImageViewActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        related.getChildAt(0).performClick();
        // The first related product, Strawberries, is passed on as product_id "2".
        assertEquals("2", shadowOf(page).getNextStartedActivity().getStringExtra("product_id"));

        // The button adds the product, and removes it on the next press.
        page.findViewById(R.id.fab).performClick();
        assertEquals("1", new Select().from(CartProduct.class).where("product_id=?", "1").<CartProduct>executeSingle().getProduct_qty());
        page.findViewById(R.id.fab).performClick();
        assertEquals(0, new Select().from(CartProduct.class).execute().size());

        // A logged-in customer's review reaches the server.
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
        page.findViewById(R.id.review).performClick();
        MaterialDialog review = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) review.getCustomView().findViewById(R.id.rating)).setRating(5);
        // A five-star rating sets the label to "Excellent".
        assertEquals("Excellent", text(review.getCustomView(), R.id.rating_text));
        ((EditText) review.getCustomView().findViewById(R.id.title)).setText("Best berries");
        ((EditText) review.getCustomView().findViewById(R.id.description)).setText("Fresh and sweet.");
        review.getActionButton(DialogAction.POSITIVE).performClick();
        // The wait is for the success toast, which appears only after the server answers.
        idleUntil(() -> "Review Submitted Successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The review list for product 1 is fetched straight from the server, and its first entry
        // is the review just sent, with its rating returned as "5.0".
        JSONObject mine = TestBackend.api("product-review", "{\"mod\":\"REVIEW_LIST\",\"data_arr\":{\"product_id\":\"1\"}}")
                .getJSONObject("data").getJSONArray("success").getJSONObject(0);
        assertEquals("Best berries", mine.getString("review_title"));
        assertEquals("Fresh and sweet.", mine.getString("review_description"));
        assertEquals("5.0", mine.getString("rating"));
    }
}
