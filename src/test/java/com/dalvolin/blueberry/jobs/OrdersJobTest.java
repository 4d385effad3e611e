/*
 * Robolectric tests of the customer's order list and order detail screens, run against the test
 * server that WithServer provides. Orders are created on the server through the api helper before
 * any screen reads them. placeOrder makes three calls: the cart order, then the address step, then
 * the payment step. openFirstOrder goes from HomeScreen's drawer entry to the first list row,
 * checks that row's fields, and opens OrderDetails. The tests use these helpers to check
 * cancelling an order, the login prompt shown to a guest, and that the list still holds all orders
 * after a pause and resume.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.api;
import static com.dalvolin.blueberry.TestBackend.idleFor;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.LoginScreen;
import com.dalvolin.blueberry.OrderDetails;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.fragments.MyOrders;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrdersJobTest extends WithServer {

    /**
     * Runs before every test here; ReviewsJobTest and OutsideLinksJobTest make the same call in
     * their own setup.
     */
    @Before
    public void setUp() {
        GlobalMethods.saveResponse("instance", "customer");
    }

    /** Logs in seed customer 1 the way LoginScreen stores it. */
    static void logIn() {
        // Customer id "1" matches the customer_id in every request placeOrder sends, so the orders
        // placed there belong to this session.
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
    }

    /** Places a cash-on-delivery order of 2 x product 1 for customer 1; returns its id. */
    static String placeOrder() throws Exception {
        // Step one sends CART_ORDER with customer 1 and two units of product 1. The new order_id
        // is read from data.success of the reply and reused by both checkout calls.
        String id = api("order-place", "{\"mod\":\"CART_ORDER\",\"data_arr\":{\"customer_id\":\"1\",\"order_source\":\"Android\","
                + "\"cartItemArr\":[{\"product_id\":\"1\",\"qty\":\"2\"}]}}").getJSONObject("data").getJSONObject("success").getString("order_id");
        // Step two attaches address 1 and a date and time slot. The list row later shows these as
        // "Scheduled Date: 01-06-2030" and "Scheduled Time: 10:00:00".
        api("order-place-checkout", "{\"mod\":\"ORDER_ADDRESS\",\"data_arr\":{\"customer_id\":\"1\",\"order_id\":\"" + id
                + "\",\"address_id\":\"1\",\"request_date\":\"01-06-2030\",\"request_time_slot\":\"10:00:00\"}}");
        // Step three picks cash on delivery. The replies to steps two and three are not checked.
        api("order-place-checkout", "{\"mod\":\"ORDER_PAYMENT\",\"data_arr\":{\"customer_id\":\"1\",\"order_id\":\"" + id
                + "\",\"payment_mode\":\"cod\"}}");
        return id;
    }

    /**
     * Reads status_id straight from the server's order-detail reply, so a test can check the
     * backend state apart from what the screen shows.
     */
    private String status(String orderId) throws Exception {
        return api("order-detail/" + orderId, "").getJSONObject("data").getJSONObject("success")
                .getJSONObject("detail_info").getString("status_id");
    }

    /**
     * The cast throws ClassCastException if id is not a TextView, and a missing view makes getText
     * throw a NullPointerException; either one fails the test.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** From the drawer's "My Orders", opens the first order row after checking it shows the given status. */
    private OrderDetails openFirstOrder(String status) {
        // Each call builds and sets up a new HomeScreen, so no state carries over between calls.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.nav_orders).performClick();
        // The list view appears only after the orders fragment is shown, so the condition checks
        // both that the RecyclerView exists and that it has at least one child.
        idleUntil(() -> home.findViewById(R.id.recyclerview_orders) != null
                && ((RecyclerView) home.findViewById(R.id.recyclerview_orders)).getChildCount() > 0);
        View row = ((RecyclerView) home.findViewById(R.id.recyclerview_orders)).getChildAt(0);
        assertEquals("Order No INV-1001", text(row, R.id.txt_order_a_number));
        // The total comes from placeOrder: two units at the 149.00 that product 1 shows on its
        // page give 298.00.
        assertEquals("Rs. 298.00", text(row, R.id.txt_order_a_total_price));
        assertEquals("Scheduled Date: 01-06-2030", text(row, R.id.txt_order_a_products));
        assertEquals("Scheduled Time: 10:00:00", text(row, R.id.txt_order_a_time));
        assertEquals("Delivery", text(row, R.id.txt_order_a_total_items));
        assertEquals(status, text(row, R.id.txt_order_a_status));
        // Clicking the row should start OrderDetails, and next is given home and that class to
        // return the started screen.
        row.performClick();
        return next(home, OrderDetails.class);
    }

    /**
     * The order is placed through the API first, then the customer is saved, and only then are the
     * list and detail screens opened.
     */
    @Test
    public void listShowsOrderAndDetailsCancelIt() throws Exception {
        String id = placeOrder();
        logIn();
        OrderDetails details = openFirstOrder("Pending");
        RecyclerView products = details.findViewById(R.id.recyclerview_order_products);
        // The order has one product line, so the check waits until exactly one row is bound.
        idleUntil(() -> products.getChildCount() == 1);
        assertEquals("INV-1001", ((TextView) details.findViewById(R.id.order_invoice)).getText().toString());
        // The detail screen shows the same 298.00 as the list row, but with a "KD" suffix where
        // the row uses "Rs."; both formats are pinned.
        assertEquals("298.00 KD", ((TextView) details.findViewById(R.id.total_amount)).getText().toString());
        assertEquals("Fresh Blueberries", text(products.getChildAt(0), R.id.txt_orderpro_a_name));
        // The view with id txt_orderpro_a_price is expected to read "2", the quantity placed in
        // placeOrder.
        assertEquals("2", text(products.getChildAt(0), R.id.txt_orderpro_a_price));
        View cancel = details.findViewById(R.id.cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        cancel.performClick();
        // The condition waits until the newest dialog is an AlertDialog before its message is
        // read.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Order Cancelled", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // On the server the order now has status 5, where the list had shown it as Pending.
        assertEquals("5", status(id));
        // The cancel button is hidden afterwards, while the product row stays.
        idleUntil(() -> cancel.getVisibility() == View.GONE);
        assertEquals(1, products.getChildCount());
    }

    /**
     * Two phases. First, a guest who taps My Orders gets a login prompt instead of the list. Then
     * an order moved to status 2 shows as "Confirmed" and has no cancel button.
     */
    @Test
    public void ordersNeedLoginAndOnlyPendingOnesCanBeCancelled() throws Exception {
        HomeScreen guest = Robolectric.buildActivity(HomeScreen.class).setup().get();
        guest.findViewById(R.id.nav_orders).performClick();
        // Runs the queued main-looper work so the login dialog is showing before it is checked.
        shadowOf(guest.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_checkout_login_login).performClick();
        // The dialog's login button starts LoginScreen for a result; the started intent's
        // component class is compared by name.
        assertEquals(LoginScreen.class.getName(), shadowOf(guest).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // For a guest, the home frame never switches to the MyOrders fragment.
        assertFalse(guest.getSupportFragmentManager().findFragmentById(R.id.framelayout_home) instanceof MyOrders);

        String id = placeOrder();
        // Setting status_id 2 with added_type Admin on the server makes the first row read
        // "Confirmed" instead of "Pending".
        api("order-status-change", "{\"data_arr\":{\"order_id\":\"" + id + "\",\"status_id\":\"2\",\"added_type\":\"Admin\"}}");
        logIn();
        OrderDetails details = openFirstOrder("Confirmed");
        idleUntil(() -> ((RecyclerView) details.findViewById(R.id.recyclerview_order_products)).getChildCount() == 1);
        // With status Confirmed, the cancel button is GONE.
        assertEquals(View.GONE, details.findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void listStartsAgainFromTheFirstOrderOnReturn() throws Exception {
        // Each pass runs the three-step placeOrder, so customer 1 ends up with six separate
        // orders.
        for (int i = 0; i < 6; i++) {
            placeOrder();
        }
        logIn();
        // The controller is kept so the same activity can be paused and resumed below.
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = controller.get();
        home.findViewById(R.id.nav_orders).performClick();
        idleUntil(() -> home.findViewById(R.id.recyclerview_orders) != null
                && ((RecyclerView) home.findViewById(R.id.recyclerview_orders)).getChildCount() > 0);
        RecyclerView list = home.findViewById(R.id.recyclerview_orders);
        assertEquals(6, list.getAdapter().getItemCount());
        // Scrolls 400 pixels down; canScrollVertically(-1) being true confirms the list has moved
        // off its top.
        list.scrollBy(0, 400);
        assertTrue(list.canScrollVertically(-1));
        // Lets work queued by the scroll run for 500 ms before the lifecycle change.
        idleFor(500);
        controller.pause().resume();
        // The condition needs exactly six items, so a reload that appended the orders to the old
        // rows would never satisfy it.
        idleUntil(() -> list.getAdapter().getItemCount() == 6);
    }
}
