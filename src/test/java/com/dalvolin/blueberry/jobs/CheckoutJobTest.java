/*
 * Runs checkout from the cart's Continue through the three-page pager of schedule, address and
 * payment, then checks the order that the server holds. cartOf starts a fresh launch and seeds a
 * customer and a cart, checkout opens CheckOutScreen, and schedule and address fill the first two
 * pages in order. Each list wait matches a row count, because the pages load their data
 * asynchronously. Payments end either on a success screen or through the gateway web view, whose
 * client the test drives by hand to the failure screen.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.api;
import static com.dalvolin.blueberry.TestBackend.idleFor;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.jobs.CartJobTest.row;
import static com.dalvolin.blueberry.jobs.CartJobTest.tap;
import static com.dalvolin.blueberry.jobs.CartJobTest.text;
import static com.dalvolin.blueberry.jobs.LoginJobTest.button;
import static com.dalvolin.blueberry.jobs.LoginJobTest.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.dalvolin.blueberry.AddNewAddress;
import com.dalvolin.blueberry.CartScreen;
import com.dalvolin.blueberry.CheckOutScreen;
import com.dalvolin.blueberry.ExpressChooserActivity;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.PaymentFail;
import com.dalvolin.blueberry.PaymentSucess;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.ShoppingLocationChooserActivity;
import com.dalvolin.blueberry.SplashScreenActivity;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.WebViewActivity;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 8: from the cart's Continue through schedule, address and payment. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobTest extends WithServer {

    @Before
    public void setUp() {
        // Cart rows are saved under instance "customer", and the cart reads that instance.
        GlobalMethods.saveResponse("instance", "customer");
    }

    /** The order as the server now holds it. */
    static JSONObject order(String id) throws Exception {
        // Reads through the order-detail API rather than from the app, so the checks see what the
        // server stored, such as order 1001.
        return api("order-detail/" + id, "").getJSONObject("data").getJSONObject("success").getJSONObject("detail_info");
    }

    /** Fresh install: launcher to HomeScreen, seed customer 1 logged in, the cart holding qty of product 3 (80.00). */
    private CartScreen cartOf(String qty) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Follows the launch chain splash → location chooser → express chooser → home, as on a
        // fresh install.
        ExpressChooserActivity express = next(next(splash, ShoppingLocationChooserActivity.class), ExpressChooserActivity.class);
        HomeScreen home = next(express, HomeScreen.class);
        new Customer("1", "", "Arun Kumar", "", "arun@example.com", "9876543210").save();
        // 80.00 × qty is the order total, so qty "2" gives 160.00 and qty "1" gives 80.00.
        new CartProduct("3", "Oranges", "Citrus Co", "1", "80.00", qty, "kg", "", "customer").save();
        home.findViewById(R.id.img_home_cart).performClick();
        return next(home, CartScreen.class);
    }

    private static CheckOutScreen checkout(CartScreen cart) {
        cart.findViewById(R.id.continue_button).performClick();
        // Continue starts the checkout only after asynchronous work, so the test waits for a
        // queued activity.
        idleUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
        return next(cart, CheckOutScreen.class);
    }

    private static RecyclerView list(CheckOutScreen checkout, int id, int rows) {
        // The page's list is created lazily and filled from the server, so the test waits for it
        // to exist and to hold the expected row count.
        idleUntil(() -> checkout.findViewById(id) != null && ((RecyclerView) checkout.findViewById(id)).getAdapter().getItemCount() == rows);
        return checkout.findViewById(id);
    }

    private static void click(CheckOutScreen checkout, int id) {
        // Taps through the decor view so an id on any pager page is found, with tap's clickable
        // check.
        tap(checkout.getWindow().getDecorView(), id);
    }

    /** Picks the date and slot at the given rows on the schedule page and continues. */
    private static void schedule(CheckOutScreen checkout, int date, int slot) {
        tap(row(list(checkout, R.id.recyclerview_checkout_dates, 3), date), R.id.view_checkoutdates_a_main);
        tap(row(list(checkout, R.id.recyclerview_checkout_times, 3), slot), R.id.view_checkouttimes_a_main);
        // Both pickers must hold 3 rows before a choice is made; continue then moves the pager to
        // the address page.
        click(checkout, R.id.txt_checkout_schedule_continue);
    }

    /** Chooses the address row and continues to the payment page. */
    private static void address(CheckOutScreen checkout, int rows, int chosen) {
        ViewPager pager = checkout.findViewById(R.id.viewpager_checkout);
        tap(row(list(checkout, R.id.recyclerView, rows), chosen), R.id.view_address_a_content);
        click(checkout, R.id.txt_checkout_address_continue);
        // Page 2 is the payment page; its amounts load after this switch.
        idleUntil(() -> pager.getCurrentItem() == 2);
    }

    @Test
    public void cashOnDeliveryPlacesTheOrderWithTheChosenSlotAndClearsTheCart() throws Exception {
        CheckOutScreen checkout = checkout(cartOf("2"));
        ViewPager pager = checkout.findViewById(R.id.viewpager_checkout);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        schedule(checkout, 1, 2);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView addresses = list(checkout, R.id.recyclerView, 1);
        assertEquals("Home", text(row(addresses, 0), R.id.address_title));
        address(checkout, 1, 0);
        // 2 × 80.00 = 160.00.
        idleUntil(() -> ((TextView) checkout.findViewById(R.id.total_amount)).getText().toString().equals("₹ 160.00"));
        String day = LocalDate.now().plusDays(2).toString();
        // Date row 1 is the day two days from now, and slot row 2 is 04:00 PM - 06:00 PM.
        assertEquals(day, ((TextView) checkout.findViewById(R.id.date_view)).getText().toString());
        assertEquals("04:00 PM - 06:00 PM", ((TextView) checkout.findViewById(R.id.time_view)).getText().toString());

        click(checkout, R.id.view_checkout_payment_cod);
        click(checkout, R.id.txt_checkout_payment_place_order);
        idleUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        PaymentSucess done = next(checkout, PaymentSucess.class);
        assertEquals("Order has been successfully placed!", ((TextView) done.findViewById(R.id.message)).getText().toString());
        // A cash order empties the local cart.
        assertTrue(new Select().from(CartProduct.class).execute().isEmpty());
        JSONObject order = order("1001");
        assertEquals("INV-1001", order.getString("invoice_no"));
        assertEquals("cod", order.getString("payment_type"));
        assertEquals("160.00", order.getString("net_amount"));
        // The single address row chosen is the seeded address with id "1".
        assertEquals("1", order.getString("address_id"));
        assertEquals(day, order.getString("schedule_date"));
        assertEquals("04:00 PM - 06:00 PM", order.getString("schedule_time_slot"));
    }

    @Test
    public void addressAddedAtCheckoutIsChosenAndUnpaidOnlinePaymentFails() throws Exception {
        CheckOutScreen checkout = checkout(cartOf("2"));
        schedule(checkout, 1, 2);
        list(checkout, R.id.recyclerView, 1);
        // The permission is granted before opening AddNewAddress.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(checkout, R.id.view_checkout_address_addnew);
        AddNewAddress add = next(checkout, AddNewAddress.class);
        ((EditText) add.findViewById(R.id.address_name)).setText("Office");
        ((EditText) add.findViewById(R.id.street_address)).setText("5 Cyber City");
        ((EditText) add.findViewById(R.id.building)).setText("Tower B");
        ((EditText) add.findViewById(R.id.mobile)).setText("9876543210");
        ((EditText) add.findViewById(R.id.cityedit)).setText("Gurugram");
        ((EditText) add.findViewById(R.id.areaedit)).setText("Sector 56");
        ((EditText) add.findViewById(R.id.pincodeedit)).setText("122011");
        // The Save button is found by its label.
        button(add, "Save Address").performClick();
        idleUntil(add::isFinishing);
        returnTo(checkout, 2, add);
        // After returning, the checkout is still on the address page, index 1.
        assertEquals(1, ((ViewPager) checkout.findViewById(R.id.viewpager_checkout)).getCurrentItem());
        RecyclerView addresses = list(checkout, R.id.recyclerView, 2);
        assertEquals("Office", text(row(addresses, 1), R.id.address_title));
        // The new address is row 1, and its id on the server is 1002.
        address(checkout, 2, 1);
        // the rebuilt pages are the ones shown: the payment page has its amounts
        idleUntil(() -> ((TextView) checkout.findViewById(R.id.total_amount)).getText().toString().equals("₹ 160.00"));
        // the date and slot chosen before the address was added stay
        String day = LocalDate.now().plusDays(2).toString();
        assertEquals(day, ((TextView) checkout.findViewById(R.id.date_view)).getText().toString());
        assertEquals("04:00 PM - 06:00 PM", ((TextView) checkout.findViewById(R.id.time_view)).getText().toString());

        click(checkout, R.id.view_checkout_payment_knet);
        // The knet option goes through the gateway page instead of the success screen.
        click(checkout, R.id.txt_checkout_payment_place_order);
        idleUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        WebViewActivity gateway = next(checkout, WebViewActivity.class);
        assertNull(gateway.getSupportActionBar());
        // Opening the gateway finishes the checkout.
        assertTrue(checkout.isFinishing());
        WebView web = gateway.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "pay/1001", page);

        // The browser part: load the stand-in gateway page and follow its redirect, as the WebView would.
        String html = new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The page's redirect target is the url= value, ended by a quote.
        Matcher redirect = Pattern.compile("url=([^\"]+)\"").matcher(html);
        assertTrue(redirect.find());
        // onPageFinished runs before the redirect's onPageStarted, the order in which the WebView
        // calls them.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect.group(1), null);
        next(gateway, PaymentFail.class);
        assertTrue(gateway.isFinishing());
        // A failed payment keeps the cart unchanged at quantity 2.
        assertEquals("2", new Select().from(CartProduct.class).executeSingle().getProduct_qty());
        JSONObject order = order("1001");
        // The order uses the new address and keeps the earlier schedule, the knet choice is stored
        // as "paytm", and no invoice is issued.
        assertEquals("1002", order.getString("address_id"));
        assertEquals(day, order.getString("schedule_date"));
        assertEquals("04:00 PM - 06:00 PM", order.getString("schedule_time_slot"));
        assertEquals("paytm", order.getString("payment_type"));
        assertEquals("Failed", order.getString("payment_status"));
        assertEquals("", order.getString("invoice_no"));
    }

    @Test
    public void cardPaymentGoesToTheGatewayWhoseEarlyRedirectLeavesNoDialog() throws Exception {
        CheckOutScreen checkout = checkout(cartOf("2"));
        schedule(checkout, 1, 2);
        address(checkout, 1, 0);
        click(checkout, R.id.view_checkout_payment_card);
        click(checkout, R.id.txt_checkout_payment_place_order);
        idleUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        WebViewActivity gateway = next(checkout, WebViewActivity.class);
        WebView web = gateway.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "pay/1001", page);

        // The stand-in page redirects by script while it is still loading.
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        // The first onPageStarted shows a loading dialog, which the test keeps to check after the
        // redirect.
        Dialog loading = ShadowDialog.getLatestDialog();
        String html = new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The redirect target is the first argument of the script's replace('...') call.
        Matcher redirect = Pattern.compile("replace\\('([^']+)'").matcher(html);
        assertTrue(redirect.find());
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect.group(1), null);
        // The redirect's onPageStarted arrives before any onPageFinished, yet the loading dialog
        // is no longer shown.
        assertFalse(loading.isShowing());
        next(gateway, PaymentFail.class);
        JSONObject order = order("1001");
        assertEquals("paytm", order.getString("payment_type"));
        assertEquals("Failed", order.getString("payment_status"));
    }

    @Test
    public void minimumOrderStepChecksAndCouponRefused() throws Exception {
        CartScreen cart = cartOf("1");
        cart.findViewById(R.id.continue_button).performClick();
        // Gives the Continue click time to run before checking that nothing started.
        idleFor(300);
        // 1 × 80.00 is below the 100 minimum, so Continue shows this toast and starts no activity.
        assertEquals("Oops!\n\nThe minimum order is Rs. 100 please add more items to continue", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());
        // No order 1001 exists yet, so the server answers 404.
        assertEquals("404", api("order-detail/1001", "").getString("status"));

        // Plus makes the quantity 2 and the total 160.00, above the minimum.
        tap(row(cart.findViewById(R.id.recyclerview_cart), 0), R.id.view_cart_a_plus);
        CheckOutScreen checkout = checkout(cart);
        list(checkout, R.id.recyclerview_checkout_dates, 3);
        click(checkout, R.id.txt_checkout_schedule_continue);
        assertEquals("Please Select Date", ShadowToast.getTextOfLatestToast());
        tap(row(list(checkout, R.id.recyclerview_checkout_dates, 3), 0), R.id.view_checkoutdates_a_main);
        click(checkout, R.id.txt_checkout_schedule_continue);
        assertEquals("Please Select Time", ShadowToast.getTextOfLatestToast());
        // Date row 0 is tapped again here and a slot is added, so both pickers are now set.
        schedule(checkout, 0, 0);
        list(checkout, R.id.recyclerView, 1);
        click(checkout, R.id.txt_checkout_address_continue);
        // Continue with no address chosen only shows a toast.
        assertEquals("Please Select Address", ShadowToast.getTextOfLatestToast());
        address(checkout, 1, 0);

        click(checkout, R.id.txt_checkout_payment_place_order);
        // Place order with no payment method chosen only shows a toast.
        assertEquals("Select Payment Method", ShadowToast.getTextOfLatestToast());
        EditText code = checkout.findViewById(R.id.code);
        click(checkout, R.id.apply_code);
        // An empty code is refused through the field's error, not a toast.
        assertEquals("Enter Coupon Code", code.getError().toString());
        code.setText("SAVE10");
        click(checkout, R.id.apply_code);
        idleUntil(() -> "Invalid Coupon Code".equals(ShadowToast.getTextOfLatestToast()));
        // The refused coupon leaves the total at 160.00.
        assertEquals("₹ 160.00", ((TextView) checkout.findViewById(R.id.total_amount)).getText().toString());
        // Order 1001 now exists as Pending, though it returned 404 before Continue.
        assertEquals("Pending", order("1001").getString("order_status_name"));

        // Back on the payment page steps back to the address page.
        button(checkout, "Back").performClick();
        // Back on the payment page returns to the address page, index 1, and keeps the checkout
        // open.
        assertEquals(1, ((ViewPager) checkout.findViewById(R.id.viewpager_checkout)).getCurrentItem());
        assertFalse(checkout.isFinishing());
    }
}
