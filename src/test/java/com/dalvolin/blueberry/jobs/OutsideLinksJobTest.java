/*
 * Robolectric tests that links leading out of the app only start activities through intents, and
 * that a shared product link opens that product's page. Each check reads the next started activity
 * from the Robolectric shadow, so no browser or share sheet actually runs. The drawer test opens
 * the drawer through its Menu view before tapping the banner, then builds PaymentSucess to check
 * the partner link. The share test builds the product page with ReviewsJobTest.productPage, takes
 * the link from the chooser, and rebuilds ProductDetailsScreen from that link alone.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.activeandroid.query.Select;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.PaymentSucess;
import com.dalvolin.blueberry.ProductDetailsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 22: links out of the app only hand an intent to the system (browser / share sheet); a shared product link opens its page. */
@RunWith(RobolectricTestRunner.class)
public class OutsideLinksJobTest extends WithServer {

    @Before
    public void setUp() {
        GlobalMethods.saveResponse("instance", "customer");
    }

    /**
     * Searches the whole decor view for views showing the text. found.get(0) throws
     * IndexOutOfBoundsException when nothing matches, which fails the test.
     */
    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static void assertBrowserOpens(Activity from, String url) {
        // Takes the next started activity off the shadow's queue, so each call checks a different
        // start. If nothing was started, the value is null and getAction throws.
        Intent view = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void drawerVendorBannerAndPoweredByOpenTheBrowser() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The condition calls computeScroll so the drawer's settle step runs under Robolectric
        // before isDrawerOpen is checked.
        withText(home, "Menu").performClick();
        idleUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // A click on bannerowerby is expected to start a VIEW intent for the vendor site.
        home.findViewById(R.id.bannerowerby).performClick();
        assertBrowserOpens(home, "http://www.vendor-site.example");

        // These are the invoice number and message extras PaymentSucess is given after an order is
        // placed.
        Intent placed = new Intent(RuntimeEnvironment.getApplication(), PaymentSucess.class)
                .putExtra("invoice_no", "INV-1001").putExtra("message", "Order has been successfully placed!");
        PaymentSucess success = Robolectric.buildActivity(PaymentSucess.class, placed).setup().get();
        withText(success, "Powered by our partner").performClick();
        assertBrowserOpens(success, "http://www.poweredby.example");
    }

    @Test
    public void productShareOffersTheProductLink() {
        // The description becoming visible is taken as the sign that the product reply has been
        // applied.
        ProductDetailsScreen page = ReviewsJobTest.productPage("1", "Fresh Blueberries");
        idleUntil(() -> page.findViewById(R.id.txt_product_d_discription).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.img_product_d_share).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent. Its plain-text body is
        // the server base URL plus "product?id=1".
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(server.baseUrl() + "product?id=1", share.getStringExtra(Intent.EXTRA_TEXT));

        // The shared link opens the product page by itself (no extras); its Add to Cart saves the name and image of the reply.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT)), RuntimeEnvironment.getApplication(), ProductDetailsScreen.class);
        // The intent carries only the VIEW action and the URI, so the page has to load its data
        // from the link.
        ProductDetailsScreen linked = Robolectric.buildActivity(ProductDetailsScreen.class, link).setup().get();
        // A non-empty price shows that the product reply has arrived.
        idleUntil(() -> ((TextView) linked.findViewById(R.id.txt_product_d_price)).getText().length() > 0);
        assertEquals("Fresh Blueberries", ((TextView) linked.findViewById(R.id.txt_product_d_name)).getText().toString());
        linked.findViewById(R.id.txt_product_d_add_to_cart).performClick();
        // executeSingle returns the CartProduct row for product 1 that Add to Cart just wrote.
        CartProduct line = new Select().from(CartProduct.class).where("product_id=?", "1").executeSingle();
        // The image URL is built on the server base URL, since the linked intent carried no image
        // extra.
        assertEquals(Arrays.asList("Fresh Blueberries", server.baseUrl() + "images/product_blue.png"),
                Arrays.asList(line.getProduct_name(), line.getProduct_image_url()));
    }
}
