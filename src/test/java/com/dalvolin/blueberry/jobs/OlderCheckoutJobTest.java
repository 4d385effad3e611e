/*
 * Checks the older checkout path against the test server. Cart rows are added on
 * ProductListingActivity, a delivery slot is chosen on DeliverySchedulerActivity, an address on
 * ChooseAddressActivity, and a cash order is placed from OrderConfirmActivity; the order is then
 * read back from the server. The other tests cover the address list itself: deliverability by
 * shopping city, swipe-to-delete with a snackbar undo, reloading after a removal on the server,
 * and the login and out-of-stock refusals. The shopping city and area live in the default
 * SharedPreferences, and the chosen time lives in GlobalData.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.jobs.OlderShopJobTest.names;
import static com.dalvolin.blueberry.jobs.OlderShopJobTest.openListing;
import static com.dalvolin.blueberry.jobs.OlderShopJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvolin.blueberry.AddNewAddress;
import com.dalvolin.blueberry.ChooseAddressActivity;
import com.dalvolin.blueberry.DeliverySchedulerActivity;
import com.dalvolin.blueberry.HomeActivity;
import com.dalvolin.blueberry.LoginScreen;
import com.dalvolin.blueberry.OrderConfirmActivity;
import com.dalvolin.blueberry.ProductListingActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Flags;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/** Job 19, checkout: ProductListingActivity's checkout button → delivery slot → address → cash order. */
@RunWith(RobolectricTestRunner.class)
public class OlderCheckoutJobTest extends WithServer {

    /**
     * Runs before each test. The last test shows that without a Customer row the scheduler asks
     * for a login, so this row lets the other tests go straight through. Its id "1" is the
     * customer_id used in the server calls.
     */
    @Before
    public void setUp() {
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
        // Both flags are static fields, so values set by an earlier test could otherwise remain.
        Flags.LOG_IN_REQUESTED = Flags.LOGGED_IN_REJECTED = false;
    }

    @Test
    public void cashOrderGoesFromListingThroughSlotAndAddressToTheServer() throws Exception {
        ProductListingActivity listing = openListing(0, 0).get();
        names(listing, 3);
        RecyclerView rows = listing.findViewById(R.id.recyclerView);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.add).performClick();
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add).performClick();
        // Traced through the clicks: add on row 0 gives quantity 1, add on row 1 gives quantity 1,
        // and plus on row 0 raises it to 2. These are the 2 and 1 checked in product_info below.
        row.findViewById(R.id.plus).performClick();
        // The listing's fab is the checkout button that starts the scheduler.
        listing.findViewById(R.id.fab).performClick();
        DeliverySchedulerActivity scheduler = next(listing, DeliverySchedulerActivity.class);

        // Tomorrow, 10:00 - 10:40.
        scheduler.findViewById(R.id.next).performClick();
        // Tomorrow is computed from the test's own clock. The date label only has to end with its
        // day of month, for example " 5" on the fifth, and the server date below uses the same
        // Calendar.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(text(scheduler.getWindow().getDecorView(), R.id.date).endsWith(" " + tomorrow.get(Calendar.DAY_OF_MONTH)));
        // Once the next day is shown, the order-now option is expected to be hidden.
        assertEquals(View.GONE, scheduler.findViewById(R.id.order_now_holder).getVisibility());
        RecyclerView slots = scheduler.findViewById(R.id.timeSlotsRecyclerView);
        // The day has 14 slots. The fourth child (index 3) reads 10:00 - 10:40, and its start
        // "10:00" is what the server later holds as schedule_time_slot.
        assertEquals(14, slots.getAdapter().getItemCount());
        assertEquals("10:00 - 10:40", text(slots.getChildAt(3), R.id.time));
        slots.getChildAt(3).findViewById(R.id.time_slot_card_view2).performClick();
        scheduler.findViewById(R.id.nextFab).performClick();
        ChooseAddressActivity choose = next(scheduler, ChooseAddressActivity.class);

        RecyclerView addresses = choose.findViewById(R.id.recyclerView);
        // Addresses load from the server, so the test waits for the single seeded address row.
        idleUntil(() -> addresses.getChildCount() == 1);
        assertTrue(text(addresses.getChildAt(0), R.id.full_address).startsWith("12 Park Street DLF Phase 1\nDLF Phase 1, Gurugram"));
        addresses.getChildAt(0).findViewById(R.id.card_view).performClick();
        choose.findViewById(R.id.nextFab).performClick();
        OrderConfirmActivity confirm = next(choose, OrderConfirmActivity.class);

        // The shown total must match net_amount "397.00" sent to the server below.
        assertEquals("Total Amount: 397.0 KD", text(confirm.getWindow().getDecorView(), R.id.order_total));
        confirm.findViewById(R.id.confirm).performClick();
        // The title change marks the server's answer; the cart is expected to be empty afterwards.
        idleUntil(() -> "Order Placed".equals(confirm.getSupportActionBar().getTitle()));
        assertEquals(0, new Select().from(CartProduct.class).execute().size());
        // Order 1001 is fetched back from the test backend, so the assertions check what the app
        // sent rather than what it shows.
        JSONObject held = TestBackend.api("order-detail/1001", "").getJSONObject("data").getJSONObject("success");
        assertEquals("2", held.getJSONObject("product_info").getJSONObject("1").getString("qty"));
        assertEquals("1", held.getJSONObject("product_info").getJSONObject("2").getString("qty"));
        JSONObject placed = held.getJSONObject("detail_info");
        assertEquals("1", placed.getString("customer_id"));
        assertEquals("1", placed.getString("address_id"));
        assertEquals("cod", placed.getString("payment_type"));
        assertEquals("397.00", placed.getString("net_amount"));
        // Calendar.MONTH counts from 0, hence the +1. Nothing is zero-padded, so a ninth month
        // appears as "-9-", not "-09-".
        assertEquals(tomorrow.get(Calendar.YEAR) + "-" + (tomorrow.get(Calendar.MONTH) + 1) + "-" + tomorrow.get(Calendar.DAY_OF_MONTH),
                placed.getString("schedule_date"));
        assertEquals("10:00", placed.getString("schedule_time_slot"));

        // Advancing the main looper by five seconds runs delayed work; after that, the confirm
        // screen must have started HomeActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent home = shadowOf(confirm).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    /**
     * Counts customer 1's addresses straight from the server's ADDRESS_LIST reply. Any failure of
     * the call or of parsing is rethrown as an AssertionError, so the test fails at that point.
     */
    private int addressCount() {
        try {
            return TestBackend.api("customer-address", "{\"mod\":\"ADDRESS_LIST\",\"data_arr\":{\"customer_id\":\"1\"}}")
                    .getJSONObject("data").getJSONArray("success").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Drags the row to the left across the list, as a finger does. */
    private static void swipe(RecyclerView list, View row) {
        // Worked example for a 1000-pixel-wide list: the finger goes down at x 990 and moves in
        // ten 10 ms steps of 100 pixels to x -10. It lifts at x 10 at 110 ms, all on the row's
        // vertical centre.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void addressesOutsideTheCityCantBeChosenAndSwipeDeletesUnlessUndone() throws Exception {
        // Adds a second address for customer 1 in New Delhi, outside the Gurugram shopping city
        // set below. The list then holds the seeded Gurugram row and this one.
        TestBackend.api("customer-address", "{\"mod\":\"ADD_ADDRESS\",\"data_arr\":{\"customer_id\":\"1\",\"address_title\":\"Office\","
                + "\"address\":\"5 Janpath\",\"country_name\":\"India\",\"state_name\":\"Delhi\",\"city_name\":\"New Delhi\",\"area_name\":\"Connaught Place\"}}");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the values are in place before the scheduler is built.
        prefs.edit().putString("city_name", "Gurugram").putString("area_name", "DLF Phase 1").commit();
        Calendar before = Calendar.getInstance();
        DeliverySchedulerActivity scheduler = Robolectric.buildActivity(DeliverySchedulerActivity.class).setup().get();
        scheduler.findViewById(R.id.order_now_holder).performClick();
        Calendar after = Calendar.getInstance();
        // Order-now stores the current time as hour:minute without padding, for example 9:5.
        // Reading the clock both before and after the click allows for the minute changing in
        // between.
        assertTrue(GlobalData.order_time.equals(before.get(Calendar.HOUR_OF_DAY) + ":" + before.get(Calendar.MINUTE))
                || GlobalData.order_time.equals(after.get(Calendar.HOUR_OF_DAY) + ":" + after.get(Calendar.MINUTE)));
        ChooseAddressActivity choose = next(scheduler, ChooseAddressActivity.class);
        RecyclerView list = choose.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getChildCount() == 2);

        // Child 1 is the New Delhi address; the seeded Gurugram one is child 0.
        View delhi = list.getChildAt(1);
        assertEquals("Can't deliver here.", text(delhi, R.id.address_status));
        assertEquals(View.VISIBLE, delhi.findViewById(R.id.shop_here).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.shop_here).getVisibility());
        // Tapping an undeliverable address must leave the next button hidden.
        delhi.findViewById(R.id.card_view).performClick();
        assertTrue(((FloatingActionButton) choose.findViewById(R.id.nextFab)).isOrWillBeHidden());

        // Swiped away, then "No": back in the list and kept on the server.
        swipe(list, delhi);
        // The row leaves the adapter first. The snackbar's action is then found in the decor view
        // and pressed.
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        View undo = choose.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        // Three seconds of looper time pass before counting, so the server is checked after any
        // delayed work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, addressCount());

        // "Shop here" empties the cart, moves the shopping city to the address and returns home.
        new CartProduct("1", "Fresh Blueberries", "Blueberry Farms", "125", "149.00", "1", "g", "", "customer").save();
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).findViewById(R.id.shop_here).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, new Select().from(CartProduct.class).execute().size());
        // After confirming, the shopping city and area id switch to those of the New Delhi
        // address, and HomeActivity is started.
        assertEquals("New Delhi", prefs.getString("city_name", ""));
        assertEquals("31", prefs.getString("area_id", ""));
        assertEquals(HomeActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());

        // Swiped away and left: deleted on the server after the pause.
        swipe(list, list.getChildAt(0));
        // No undo is pressed this time; the poll waits for the server to drop to one address.
        idleUntil(() -> addressCount() == 1);
        // clickMenuItem runs the add action, which must start AddNewAddress.
        shadowOf(choose).clickMenuItem(R.id.action_add);
        assertEquals(AddNewAddress.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the address screen from the scheduler's "order now", with Gurugram as the shopping city. */
    private static ActivityController<ChooseAddressActivity> chooseAddress() {
        // Only city_name is set here, to Gurugram; commit is synchronous.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("city_name", "Gurugram").commit();
        DeliverySchedulerActivity scheduler = Robolectric.buildActivity(DeliverySchedulerActivity.class).setup().get();
        scheduler.findViewById(R.id.order_now_holder).performClick();
        // The address screen is built from the intent the scheduler started and returned as a
        // controller, so callers can drive its lifecycle.
        return Robolectric.buildActivity(ChooseAddressActivity.class, shadowOf(scheduler).getNextStartedActivity()).setup();
    }

    @Test
    public void undoneRowShowsItsOwnStatusAndQuickSwipesDeleteEachAddress() throws Exception {
        TestBackend.api("customer-address", "{\"mod\":\"ADD_ADDRESS\",\"data_arr\":{\"customer_id\":\"1\",\"address_title\":\"Office\","
                + "\"address\":\"5 Janpath\",\"country_name\":\"India\",\"state_name\":\"Delhi\",\"city_name\":\"New Delhi\",\"area_name\":\"Connaught Place\"}}");
        ChooseAddressActivity choose = chooseAddress().get();
        RecyclerView list = choose.findViewById(R.id.recyclerView);
        View decor = choose.getWindow().getDecorView();
        idleUntil(() -> list.getChildCount() == 2);

        // Gurugram swiped, then "No": back at the end, and still shown as deliverable.
        swipe(list, list.getChildAt(0));
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After undo, the Gurugram address returns at index 1, after New Delhi. It must still show
        // an empty status and no "Shop here".
        assertEquals("12 Park Street DLF Phase 1", text(list.getChildAt(1), R.id.address_name));
        assertEquals("", text(list.getChildAt(1), R.id.address_status));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.shop_here).getVisibility());

        // Both swiped within two seconds: both deleted on the server, and "No" goes once they are.
        swipe(list, list.getChildAt(0));
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // The second swipe comes 500 ms after the first. The 2300 ms that follow put it 2800 ms
        // after the first swipe, by which time the snackbar's action must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        swipe(list, list.getChildAt(0));
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        assertEquals(null, decor.findViewById(com.google.android.material.R.id.snackbar_action));
        // Both deletes must reach the server, leaving a count of 0.
        idleUntil(() -> addressCount() == 0);
    }

    @Test
    public void addressDeletedElsewhereLeavesTheListOnReturn() throws Exception {
        ActivityController<ChooseAddressActivity> choose = chooseAddress();
        RecyclerView list = choose.get().findViewById(R.id.recyclerView);
        // Only the seeded Gurugram address exists here, so the list waits for one row.
        idleUntil(() -> list.getChildCount() == 1);
        // Deleted from another device; the user comes back from adding an address.
        TestBackend.api("customer-address", "{\"mod\":\"REMOVE_ADDRESS\",\"data_arr\":{\"customer_id\":\"1\",\"address_id\":\"1\"}}");
        shadowOf(choose.get()).clickMenuItem(R.id.action_add);
        // Tapping add, then pause, stop, restart, start and resume, takes the screen through
        // leaving to add an address and coming back. The list must then reload and match the
        // server's now-empty list.
        choose.pause().stop().restart().start().resume();
        idleUntil(() -> list.getChildCount() == 0);
    }

    @Test
    public void schedulerNeedsALoginAndARefusedOrderKeepsTheCart() {
        // With no local Customer row, the scheduler starts LoginScreen with "from" set to
        // "del_schedule_activity".
        new Delete().from(Customer.class).execute();
        ActivityController<DeliverySchedulerActivity> scheduler = Robolectric.buildActivity(DeliverySchedulerActivity.class).setup();
        LoginScreen login = next(scheduler.get(), LoginScreen.class);
        assertEquals("del_schedule_activity", login.getIntent().getStringExtra("from"));
        // Declined: back, which on a device ends in LoginScreen.finish() (Robolectric's back press skips the override).
        login.finish();
        // Pause then resume lets the scheduler react to the closed login; it is expected to finish
        // itself.
        scheduler.pause().resume();
        assertTrue(scheduler.get().isFinishing());

        // More than the 10 in stock: the server refuses, the message is shown and the cart stays.
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
        // OrderConfirmActivity is built directly, without the earlier screens, so the shared
        // customer id is set by hand first.
        GlobalData.order_customer_id = "1";
        new CartProduct("8", "Blackberries", "Blueberry Farms", "125", "210.00", "11", "g", "", "customer").save();
        OrderConfirmActivity confirm = Robolectric.buildActivity(OrderConfirmActivity.class).setup().get();
        confirm.findViewById(R.id.confirm).performClick();
        // The server's refusal arrives asynchronously; the poll waits for the snackbar's text view
        // to appear.
        idleUntil(() -> confirm.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Blackberries is out of stock.", text(confirm.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
        // Five seconds of looper time let any delayed follow-up run. The cart must still hold its
        // row, and no screen may have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, new Select().from(CartProduct.class).execute().size());
        assertEquals(null, shadowOf(confirm).getNextStartedActivity());
    }
}
