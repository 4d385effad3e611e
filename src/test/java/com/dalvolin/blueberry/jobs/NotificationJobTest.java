/*
 * Drives push notifications end to end under Robolectric. receive feeds a data message straight to
 * the message service; the tests then check the system notification, the stored Notification rows
 * and the inbox tab of HomeActivity. Each test receives its messages before building HomeActivity,
 * so the inbox has them when it loads. Later changes show only after controller.pause().resume()
 * or a fresh inbox lookup. Read state is checked both in the database, as "yes" or "no", and on
 * screen.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.dalvolin.blueberry.HomeActivity;
import com.dalvolin.blueberry.NotificationReadActivity;
import com.dalvolin.blueberry.ProductDetailsActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.SplashScreenActivity;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.fcm.BlueBuryMessageListener;
import com.dalvolin.blueberry.fragments.NotificationsFragment;
import com.dalvolin.blueberry.models.Notification;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Job 17: a push message is shown and stored; the older home's inbox lists it; reading marks it read; Review; delete. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest extends WithServer {

    /** A data message as FCM hands it to the service. */
    private static void receive(String id, String title, String text) {
        // Every message carries the same fixed time; only id, title and text vary between calls.
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/devicesBlueBury");
        bundle.putString("notification_id", id);
        bundle.putString("notification_title", title);
        bundle.putString("notification_text", text);
        bundle.putString("notification_time", "2024-05-01 10:30");
        // A new service instance is built for each message, so nothing is held in the service
        // between calls.
        Robolectric.setupService(BlueBuryMessageListener.class).onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * Selecting the third tab (index 2) brings up NotificationsFragment. The fragment is then
     * found by type among the activity's fragments and its list is returned; if it is absent, the
     * test fails with an AssertionError.
     */
    private static RecyclerView inbox(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotificationsFragment) {
                return f.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("no NotificationsFragment");
    }

    @Test
    public void pushIsShownStoredListedReadReviewedAndDeleted() {
        receive("3", "New Review Requested", "How were the oranges?");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The message id "3" is expected to become system notification id 3.
        android.app.Notification shown = shadowOf(manager).getNotification(3);
        assertEquals("New Review Requested", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("How were the oranges?", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // Tapping the notification must start SplashScreenActivity. The target is read from the
        // PendingIntent's saved intent without sending it.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        List<Notification> stored = new Select().from(Notification.class).execute();
        assertEquals(1, stored.size());
        assertEquals("no", stored.get(0).getRead());

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        RecyclerView list = inbox(home);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("New Review Requested", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();

        NotificationReadActivity read = next(home, NotificationReadActivity.class);
        assertEquals("How were the oranges?", ((TextView) read.findViewById(R.id.message)).getText().toString());
        // Opening the message alone flips the stored flag from "no" to "yes"; no button is pressed
        // before this check.
        assertEquals("yes", new Select().from(Notification.class).executeSingle().getRead());
        assertEquals(View.VISIBLE, read.findViewById(R.id.review_again).getVisibility());

        read.findViewById(R.id.review).performClick();
        // The product screen is started from the read screen, so next is asked about `read`, not
        // `home`.
        ProductDetailsActivity product = next(read, ProductDetailsActivity.class);
        TextView name = product.findViewById(R.id.product_name);
        // The product name arrives asynchronously, so the test polls until "Oranges" is shown.
        idleUntil(() -> name.getText().toString().equals("Oranges"));

        // The fab deletes the message and closes the read screen. The home's inbox reflects this
        // only after pause and resume.
        read.findViewById(R.id.fab).performClick();
        assertTrue(read.isFinishing());
        assertEquals(0, new Select().from(Notification.class).execute().size());
        controller.pause().resume();
        assertEquals(0, inbox(home).getAdapter().getItemCount());
    }

    @Test
    public void plainMessageHasNoReviewAndUnreadCountsOnlyUnopened() throws Exception {
        receive("41", "Weekend offer", "10% off on dairy");
        receive("42", "Order shipped", "Your order is on the way");
        // Both messages start unread: two rows with read "no".
        assertEquals(2, new Select().from(Notification.class).where("read=?", "no").execute().size());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = inbox(home);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 is the "Order shipped" row, as the title checked on the read screen shows.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        NotificationReadActivity read = next(home, NotificationReadActivity.class);
        assertEquals("Order shipped", ((TextView) read.findViewById(R.id.title)).getText().toString());
        // "Not VISIBLE" accepts both GONE and INVISIBLE.
        assertTrue(read.findViewById(R.id.review_again).getVisibility() != View.VISIBLE);
        read.findViewById(R.id.ok).performClick();
        assertTrue(read.isFinishing());
        // Only the opened message is marked read, so the unread count drops from 2 to 1.
        assertEquals(1, new Select().from(Notification.class).where("read=?", "no").execute().size());

        // tapping one notification, then the other: each opens the app
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : new int[]{41, 42}) {
            // Sending each content intent starts its target, and the started intent is read back
            // through the home's shadow.
            shadowOf(manager).getNotification(id).contentIntent.send();
            assertEquals(SplashScreenActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void onlyTheReadNotificationShowsTheReadMarkAfterScrolling() {
        // Twelve messages, ids 51 to 62, make the list long enough for position 0 to scroll off
        // screen.
        for (int i = 1; i <= 12; i++) {
            receive(String.valueOf(50 + i), "Offer " + i, "Deal " + i);
        }
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        inbox(home).findViewHolderForAdapterPosition(0).itemView.performClick();
        next(home, NotificationReadActivity.class).findViewById(R.id.ok).performClick();
        // Pause and resume reload the inbox, so position 0 now shows as read.
        controller.pause().resume();
        RecyclerView list = inbox(home);
        // After a 5000-pixel scroll, position 0 has no view holder, so every child is a row other
        // than the one that was read. The loop checks that none of them shows a read mark,
        // including views recycled from position 0.
        list.scrollBy(0, 5000);
        assertTrue(list.findViewHolderForAdapterPosition(0) == null);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertNull(((ImageView) list.getChildAt(i).findViewById(R.id.read_indicator)).getDrawable());
        }
    }
}
