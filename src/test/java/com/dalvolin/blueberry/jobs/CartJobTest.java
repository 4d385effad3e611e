/*
 * Drives the shopping cart through real screens against the test server and checks three views of
 * the same state: the quantity text in the row, the cart icon's badge and the CartProduct row in
 * the local database. The static helpers row, tap, text and badge scroll, click and read views,
 * and CheckoutJobTest also uses the first three. Each tap idles the main looper so the views and
 * database are up to date before the next assertion. The tests also show how "-" differs by
 * screen: on the product grid and favourites it removes the product at 1, while on the cart screen
 * it opens the row's Remove instead.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.field;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.dalvolin.blueberry.CartScreen;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.ProductDetailsScreen;
import com.dalvolin.blueberry.ProductsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.BadgeDrawable;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 6: the cart from product lists, the product page, favourites and the cart screen. */
@RunWith(RobolectricTestRunner.class)
public class CartJobTest extends WithServer {

    @Before
    public void setUp() {
        // qtyInDb filters on instance "customer", so the cart rows these tests read are the ones
        // saved under this instance.
        GlobalMethods.saveResponse("instance", "customer");
    }

    /** ProductsScreen as a tap on the "Berries" sub-category starts it; returns that tab's product grid. */
    private static RecyclerView productGrid(ProductsScreen[] screen) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProductsScreen.class)
                .putExtra("cat_id", "1").putExtra("parent_category_name", "Fruits")
                .putExtra("sub_category_name", "Berries").putExtra("sub_cat_id", "101")
                .putExtra("sub_cat_list", "{\"101\":\"Berries\",\"102\":\"Citrus\"}").putExtra("search_key", "");
        // The activity comes back through the one-element array so a caller can reach its cart
        // icon, while the method itself returns the grid.
        screen[0] = Robolectric.buildActivity(ProductsScreen.class, i).setup().get();
        ViewPager pager = screen[0].findViewById(R.id.viewpager_products);
        // The pager adds its page after setup; the fragment's view is read only once the pager has
        // a child.
        idleUntil(() -> pager.getChildCount() > 0);
        RecyclerView grid = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                .getView().findViewById(R.id.recyclerview_products);
        // The grid fills from the server, and the tests use its three positions, 0 to 2.
        idleUntil(() -> grid.getAdapter().getItemCount() == 3);
        return grid;
    }

    /** The row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Idling lays out the scrolled row; findViewHolderForAdapterPosition returns null for a
        // row that is not yet bound, so without this the itemView read would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view, which a user can do only while it is clickable. */
    static void tap(View row, int id) {
        // performClick would fire even on a view that is not clickable, so this check makes the
        // test fail where a user could not tap.
        assertTrue(row.findViewById(id).isClickable());
        row.findViewById(id).performClick();
        // Runs the work the click posted, so the next read sees the new quantity and badge.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The count the cart icon's badge layer shows. */
    static String badge(View cartIcon) {
        // Reads the badge drawable's "count" field by reflection, so the test checks the value
        // being drawn rather than pixels.
        return (String) field(BadgeDrawable.class, ((LayerDrawable) ((ImageView) cartIcon).getDrawable()).findDrawableByLayerId(R.id.ic_badge), "count");
    }

    private static String qtyInDb(String productId) {
        // Null means the product is not in this instance's cart, which the tests use to prove a
        // removal.
        CartProduct p = new Select().from(CartProduct.class).where("product_id=? AND instance=?", productId, "customer").executeSingle();
        return p == null ? null : p.getProduct_qty();
    }

    @Test
    public void addFromListAndProductPageThenChangeAndRemoveInCart() throws Exception {
        ProductsScreen[] list = new ProductsScreen[1];
        RecyclerView grid = productGrid(list);
        assertEquals("Fresh Blueberries", text(row(grid, 0), R.id.txt_product_a_name));
        // Trace: add sets 1, two pluses make 3, minus makes 2.
        tap(row(grid, 0), R.id.view_product_a_add_to_cart);
        tap(row(grid, 0), R.id.view_product_a_plus);
        tap(row(grid, 0), R.id.view_product_a_plus);
        tap(row(grid, 0), R.id.view_product_a_minus);
        assertEquals("2", text(row(grid, 0), R.id.txt_product_a_qty));
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.view_product_a_in_cart).getVisibility());
        // The badge counts distinct products, so one product at quantity 2 shows 1.
        assertEquals("1", badge(list[0].findViewById(R.id.img_products_cart)));

        // The image opens the product page for row 1, which qtyInDb shows is product "2".
        row(grid, 1).findViewById(R.id.img_product_a_image).performClick();
        ProductDetailsScreen page = next(list[0], ProductDetailsScreen.class);
        page.findViewById(R.id.txt_product_d_add_to_cart).performClick();
        page.findViewById(R.id.view_product_d_plus).performClick();
        assertEquals("2", ((TextView) page.findViewById(R.id.txt_product_d_qty)).getText().toString());
        // Two distinct products are now in the cart, so the badge shows 2 even though product 2
        // alone has quantity 2.
        assertEquals("2", badge(page.findViewById(R.id.img_product_d_cart)));
        assertEquals("2", qtyInDb("2"));

        page.findViewById(R.id.img_product_d_cart).performClick();
        CartScreen cart = next(page, CartScreen.class);
        RecyclerView rows = cart.findViewById(R.id.recyclerview_cart);
        TextView subtotal = cart.findViewById(R.id.txt_cart_total);
        idleUntil(() -> rows.getChildCount() == 2);
        assertEquals("Subtotal ₹ 496.00", subtotal.getText().toString());
        tap(row(rows, 1), R.id.view_cart_a_minus);
        assertEquals("1", text(row(rows, 1), R.id.txt_cart_a_qty));
        // 496.00 − 397.00 = 99.00 is product 2's unit price; the remaining 298.00 is row 0's 2 ×
        // 149.00.
        assertEquals("Subtotal ₹ 397.00", subtotal.getText().toString());

        // "-" at 1 opens the row's swipe to show Remove instead of dropping to 0.
        tap(row(rows, 1), R.id.view_cart_a_minus);
        // The second "-" at 1 left the stored quantity at 1 rather than 0.
        assertEquals("1", qtyInDb("2"));
        View remove = row(rows, 1).findViewById(R.id.layout_cart_a_swipe_content);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // The removal finishes asynchronously, so the test waits for the adapter to drop the row.
        idleUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(null, qtyInDb("2"));
        assertEquals("Subtotal ₹ 298.00", subtotal.getText().toString());

        // Row 0 starts at 2: the first "-" makes 1 and the second opens its Remove.
        tap(row(rows, 0), R.id.view_cart_a_minus);
        tap(row(rows, 0), R.id.view_cart_a_minus);
        row(rows, 0).findViewById(R.id.layout_cart_a_swipe_content).performClick();
        // Removing the last row closes the cart screen.
        idleUntil(cart::isFinishing);
        assertTrue(new Select().from(CartProduct.class).execute().isEmpty());
    }

    @Test
    public void twoRowsRemovedInQuickSuccessionBothGo() {
        // Both products are saved at quantity 1, so one "-" on each row opens its Remove without
        // changing the quantity.
        new CartProduct("2", "Strawberries", "", "250", "99.00", "1", "g", "", "customer").save();
        new CartProduct("3", "Oranges", "", "1", "80.00", "1", "kg", "", "customer").save();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.img_home_cart).performClick();
        CartScreen cart = next(home, CartScreen.class);
        RecyclerView rows = cart.findViewById(R.id.recyclerview_cart);
        idleUntil(() -> rows.getChildCount() == 2);
        tap(row(rows, 0), R.id.view_cart_a_minus);
        tap(row(rows, 1), R.id.view_cart_a_minus);
        // the second Remove is tapped while the first row is still sliding out
        View second = row(rows, 1).findViewById(R.id.layout_cart_a_swipe_content);
        row(rows, 0).findViewById(R.id.layout_cart_a_swipe_content).performClick();
        second.performClick();
        // The screen finishes only once the cart is empty, so this wait also checks that the
        // second removal took effect.
        idleUntil(cart::isFinishing);
        assertTrue(new Select().from(CartProduct.class).execute().isEmpty());
    }

    @Test
    public void favouritesRowsChangeTheCart() throws Exception {
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
        // The favourite is registered on the server before home opens, so the favourites list
        // loads one row, product 3.
        TestBackend.api("favorite-product", "{\"mod\":\"ADD_FAVORITE\",\"data_arr\":{\"customer_id\":\"1\",\"product_id\":\"3\"}}");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.nav_favorite).performClick();
        // The favourites list exists only after the nav tap has switched pages, hence the null
        // check before the cast.
        idleUntil(() -> home.findViewById(R.id.recyclerview_favorite) != null
                && ((RecyclerView) home.findViewById(R.id.recyclerview_favorite)).getChildCount() == 1);
        RecyclerView favourites = home.findViewById(R.id.recyclerview_favorite);
        assertEquals("Oranges", text(row(favourites, 0), R.id.txt_favorite_a_name));
        tap(row(favourites, 0), R.id.view_favorite_a_add_to_cart);
        tap(row(favourites, 0), R.id.view_favorite_a_plus);
        assertEquals("2", text(row(favourites, 0), R.id.txt_favorite_a_qty));
        assertEquals("1", badge(home.findViewById(R.id.img_home_cart)));
        // Add sets 1 and plus makes 2, while the badge stays at 1 product.
        assertEquals("2", qtyInDb("3"));
        tap(row(favourites, 0), R.id.view_favorite_a_minus);
        tap(row(favourites, 0), R.id.view_favorite_a_minus);
        // 2 → 1 → 0: unlike the cart screen, "-" at 1 here removes the product.
        assertEquals(View.INVISIBLE, row(favourites, 0).findViewById(R.id.view_favorite_a_in_cart).getVisibility());
        assertEquals(null, qtyInDb("3"));
        assertEquals("0", badge(home.findViewById(R.id.img_home_cart)));
    }

    @Test
    public void plusStopsAtTheStockAndMinusToZeroEmptiesTheRow() throws Exception {
        // The screen array is not read afterwards, since this test never checks the badge.
        RecyclerView grid = productGrid(new ProductsScreen[1]);
        assertEquals("Blackberries", text(row(grid, 2), R.id.txt_product_a_name));
        tap(row(grid, 2), R.id.view_product_a_add_to_cart);
        // Nine taps: 1 from add plus 9 makes 10.
        for (int i = 1; i < 10; i++) {
            tap(row(grid, 2), R.id.view_product_a_plus);
        }
        assertEquals("10", text(row(grid, 2), R.id.txt_product_a_qty));
        tap(row(grid, 2), R.id.view_product_a_plus);
        assertEquals("Max. available quantity added.", ShadowToast.getTextOfLatestToast());
        // The eleventh step is refused with a toast, and Blackberries, product "8", stays at 10 in
        // the database.
        assertEquals("10", qtyInDb("8"));

        tap(row(grid, 0), R.id.view_product_a_add_to_cart);
        tap(row(grid, 0), R.id.view_product_a_minus);
        // On the grid, "-" at 1 removes the row outright and the row shows 0 with its in-cart
        // marker hidden.
        assertEquals(null, qtyInDb("1"));
        assertEquals("0", text(row(grid, 0), R.id.txt_product_a_qty));
        assertEquals(View.INVISIBLE, row(grid, 0).findViewById(R.id.view_product_a_in_cart).getVisibility());
    }
}
