/*
 * Checks the product-page heart and the drawer's favourites list against the WithServer backend. A
 * logged-in user adds a product with the heart, and the test polls the server's list for customer
 * 1 until it holds one favourite. The test then reads that row in the drawer's Favorite fragment,
 * opens the product from the row and removes it with the heart. Guests get no heart and are sent
 * from the drawer to the login screen; after login, an empty list shows its empty view.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.TestBackend.api;
import static com.dalvolin.blueberry.jobs.OrdersJobTest.logIn;
import static com.dalvolin.blueberry.jobs.ReviewsJobTest.productPage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.LoginScreen;
import com.dalvolin.blueberry.ProductDetailsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.fragments.Favorite;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavouritesJobTest extends WithServer {

    @Before
    public void setUp() {
        // Stores "customer" under "instance" before every test, as the login tests do.
        GlobalMethods.saveResponse("instance", "customer");
    }

    /**
     * Wraps checked exceptions as AssertionError so this can be called inside idleUntil lambdas.
     */
    private JSONArray favourites() {
        try {
            return api("favorite-product", "{\"mod\":\"FAVORITE_LIST\",\"data_arr\":{\"customer_id\":\"1\"}}")
                    .getJSONObject("data").getJSONArray("success");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the drawer's Favourites on a new home screen and waits for the list's answer; returns the list's view. */
    private static View openFavourites(HomeScreen home) {
        // Clicks the drawer's favourites entry on the given home screen.
        home.findViewById(R.id.nav_favorite).performClick();
        // Waits until the Favorite fragment fills the home frame and its progress bar is GONE,
        // which the test takes to mean the list's answer has been handled.
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.framelayout_home) instanceof Favorite
                && home.getSupportFragmentManager().findFragmentById(R.id.framelayout_home).getView()
                .findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return home.getSupportFragmentManager().findFragmentById(R.id.framelayout_home).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void heartAddsFavouriteListedInTheDrawerAndRemovesIt() {
        logIn();
        ProductDetailsScreen page = productPage("1", "Fresh Blueberries");
        page.findViewById(R.id.img_product_d_favorite).performClick();
        // The heart sends the add in the background; polling the server avoids a fixed delay.
        idleUntil(() -> favourites().length() == 1);

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        RecyclerView list = openFavourites(home).findViewById(R.id.recyclerview_favorite);
        assertEquals("Favourites", ((TextView) home.findViewById(R.id.action_bar_title)).getText().toString());
        // Rows are bound after the list's answer arrives; one child is the single favourite.
        idleUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Fresh Blueberries", text(row, R.id.txt_favorite_a_name));
        assertEquals("Blueberry Farms", text(row, R.id.txt_favorite_a_category));
        // The size shows as amount and unit, here 125 g.
        assertEquals("125 g", text(row, R.id.txt_favorite_a_counter));
        // The price is the KD string, a space and the amount with two decimals.
        assertEquals(home.getString(R.string.KD) + " 149.00", text(row, R.id.txt_favorite_a_price));
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_favorite_a_add_to_cart).getVisibility());
        // With the product not in the cart, add-to-cart is VISIBLE, the in-cart control is
        // INVISIBLE and the quantity reads 0.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.view_favorite_a_in_cart).getVisibility());
        assertEquals("0", text(row, R.id.txt_favorite_a_qty));

        row.performClick();
        ProductDetailsScreen again = next(home, ProductDetailsScreen.class);
        again.findViewById(R.id.img_product_d_favorite).performClick();
        // Tapping the heart on the page reached from the row removes the favourite, so the
        // server's list drops back to zero.
        idleUntil(() -> favourites().length() == 0);
    }

    @Test
    public void guestsHaveNoHeartAndAreAskedToLogIn() {
        // Before logging in, the product page hides the heart completely (GONE).
        assertEquals(View.GONE, productPage("1", "Fresh Blueberries").findViewById(R.id.img_product_d_favorite).getVisibility());
        HomeScreen guest = Robolectric.buildActivity(HomeScreen.class).setup().get();
        guest.findViewById(R.id.nav_favorite).performClick();
        // For a guest, favourites opens a login popup; its sign-up button starts LoginScreen for a
        // result.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_checkout_login_signup).performClick();
        assertEquals(LoginScreen.class.getName(), shadowOf(guest).getNextStartedActivityForResult().intent.getComponent().getClassName());

        logIn();
        View favourites = openFavourites(Robolectric.buildActivity(HomeScreen.class).setup().get());
        // After logging in, the empty list shows its noFavs view.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.noFavs).getVisibility());
    }
}
