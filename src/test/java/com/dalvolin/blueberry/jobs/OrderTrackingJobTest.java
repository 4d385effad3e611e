/*
 * Robolectric tests that open an order from the older home's orders tab and check the tracking
 * page's steps. Before each test a customer is saved. placeOrder from OrdersJobTest puts an order
 * on the test server, and one test then moves it through two admin status changes. ordersTab
 * selects tab 1 and finds MyOrdersFragment's list. tapFirstOrder waits for the first row, taps it
 * or one of its views, and leaves the started intent queued so that next can build
 * OrderTrackingActivity from it.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.api;
import static com.dalvolin.blueberry.jobs.OrdersJobTest.placeOrder;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.HomeActivity;
import com.dalvolin.blueberry.OrderTrackingActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.fragments.MyOrdersFragment;
import com.dalvolin.blueberry.models.Customer;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 20: tracking an order from the older home's orders tab. */
@RunWith(RobolectricTestRunner.class)
public class OrderTrackingJobTest extends WithServer {

    @Before
    public void setUp() {
        // Each test starts with a saved customer, which the order helpers and the orders tab rely
        // on.
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
    }

    /** Opens the orders tab of the older home; returns its list. */
    static RecyclerView ordersTab(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        // orders stays null if no MyOrdersFragment is attached, and the last match wins if there
        // are several.
        RecyclerView orders = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyOrdersFragment) {
                orders = f.getView().findViewById(R.id.recyclerView);
            }
        }
        return orders;
    }

    /** Opens the orders tab of the older home and taps the first order (or the given view in its row); returns the intent it gave. */
    static Intent tapFirstOrder(HomeActivity home, int viewId) {
        RecyclerView list = ordersTab(home);
        // The first row has no view holder until the orders have loaded and been laid out.
        idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        // peekNextStartedActivity leaves the intent on the queue, so next(home, ...) can still
        // take it.
        return shadowOf(home).peekNextStartedActivity();
    }

    @Test
    public void deliveredOrderShowsAllThreeSteps() throws Exception {
        String id = placeOrder();
        // Status 3 and then status 4 are applied in that order, without notifying the customer,
        // and the test expects the result to read "Delivered".
        for (String status : new String[]{"3", "4"}) {
            api("order-status-change", "{\"order_id\":\"" + id + "\",\"status_id\":\"" + status
                    + "\",\"cust_notify\":\"0\",\"added_by\":\"1\",\"added_type\":\"Admin\",\"comment\":\"\"}");
        }

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tapFirstOrder(home, 0);
        OrderTrackingActivity tracking = next(home, OrderTrackingActivity.class);
        // The tracking page's title is "INV-" followed by the order id.
        assertEquals("INV-" + id, tracking.getSupportActionBar().getTitle().toString());
        TextView status = tracking.findViewById(R.id.order_status);
        idleUntil(() -> status.getText().toString().equals("Delivered"));
        assertTrue(((TextView) tracking.findViewById(R.id.pending_text)).getText().toString().startsWith("Order Placed\nOn "));
        assertTrue(((TextView) tracking.findViewById(R.id.processing_text)).getText().toString().startsWith("Order Shipped\nOn "));
        assertTrue(((TextView) tracking.findViewById(R.id.completed_text)).getText().toString().startsWith("Order Completed\nOn "));
        // Both connector bars are full once all three steps are done.
        assertEquals(100, ((ProgressBar) tracking.findViewById(R.id.progress1)).getProgress());
        assertEquals(100, ((ProgressBar) tracking.findViewById(R.id.progress2)).getProgress());
    }

    @Test
    public void newOrderShowsOnlyThePlacedStep() throws Exception {
        // No status change follows, so the order stays at its first step.
        placeOrder();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tapFirstOrder(home, 0);
        OrderTrackingActivity tracking = next(home, OrderTrackingActivity.class);
        TextView placed = tracking.findViewById(R.id.pending_text);
        idleUntil(() -> placed.getText().toString().startsWith("Order Placed\nOn "));
        assertEquals("Pending", ((TextView) tracking.findViewById(R.id.order_status)).getText().toString());
        // The shipped step shows its label with no "On" date because it has not been reached.
        assertEquals("Order Shipped", ((TextView) tracking.findViewById(R.id.processing_text)).getText().toString());
        assertEquals(0, ((ProgressBar) tracking.findViewById(R.id.progress1)).getProgress());
        assertEquals(0, ((ProgressBar) tracking.findViewById(R.id.progress2)).getProgress());
    }
}
