/*
 * Runs the app's order-complaint screens under Robolectric against the WithServer backend, and
 * checks both the screens and what the server stored. Gallery is registered under the "media"
 * authority and answers any query with one row holding a path. setUp points that path at a real
 * PNG copied into the cache, so a picked gallery Uri resolves to a decodable file. The first test
 * goes from home to the complaint list, the new-complaint form, the thread with a reply, and then
 * a second complaint. The second test covers an unreadable photo and a post with no customer.
 * Gallery.path is static and shared, so setUp must run before each test, and the second test
 * overwrites it.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.TestBackend.api;
import static com.dalvolin.blueberry.jobs.OrdersJobTest.placeOrder;
import static com.dalvolin.blueberry.jobs.OrderTrackingJobTest.tapFirstOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.ComplaintConversationActivity;
import com.dalvolin.blueberry.HomeActivity;
import com.dalvolin.blueberry.LoginScreen;
import com.dalvolin.blueberry.NewComplaintActivity;
import com.dalvolin.blueberry.OrderComplaintListingActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.models.Customer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Job 21: complaints on an order: the list, a new one with subject, text and photo, the thread and a reply. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintsJobTest extends WithServer {

    /**
     * Request code passed straight to the form's onActivityResult for a gallery pick; the image
     * assertions depend on the form handling 300 as that request.
     */
    private static final int SELECT_PHOTO = 300;

    /** The gallery: answers a picked image's file path, as the media provider does. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so setUp and the tests can set it before Robolectric's provider instance is
         * queried; every Uri in every test gets this one value.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever columns are asked for, but the row holds one value, so it
            // fits a one-column projection such as an image data column; MatrixCursor.addRow
            // rejects a row whose length differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as PNG, whatever was asked for.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Copies a seed PNG from the test resources into the app cache, so the path Gallery
        // returns names a real image; REPLACE_EXISTING keeps the copy from failing if the file
        // already exists.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "damaged.png");
        try (InputStream in = getClass().getResourceAsStream("/images/product_red.png")) {
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Set after the copy so the first test reads a real file; the second test replaces it with
        // a path that does not exist.
        Gallery.path = photo.getAbsolutePath();
    }

    /**
     * The result Intent a gallery app would send back. Only its data Uri is used, and its "media"
     * authority routes the form's lookup to Gallery; Gallery never reads the trailing id.
     */
    private static Intent picked() {
        return new Intent().setData(Uri.parse("content://media/external/images/media/7"));
    }

    /**
     * Lists the server's complaints for one initiator: empty search key, starting at 0, at most
     * 30. Later code takes index 0 as the most recently posted complaint.
     */
    private static JSONArray complaintsOf(String customerId) throws Exception {
        return api("complaint", "{\"mod\":\"COMPLAINT_LIST\",\"data_arr\":{\"searchKey\":\"\",\"initiate_id\":\"" + customerId
                + "\",\"start\":\"0\",\"limit\":\"30\"}}").getJSONObject("data").getJSONArray("success");
    }

    @Test
    public void fileComplaintWithPhotoThenReadThreadAndReply() throws Exception {
        // Saves customer id 1 locally; the same id is later used to query the server's complaints
        // and as viewer id.
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
        // Places an order through the orders job test, whose id the stored complaint must
        // reference.
        String orderId = placeOrder();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Taps the complaint control on the first order row and returns the Intent it started; the
        // list is built from that same Intent so it gets the order extras.
        Intent toList = tapFirstOrder(home, R.id.complaint);
        assertEquals(OrderComplaintListingActivity.class.getName(), toList.getComponent().getClassName());
        // The controller is kept so the list can later be paused and resumed, which is when the
        // test expects it to show the new complaint.
        ActivityController<OrderComplaintListingActivity> listController = Robolectric.buildActivity(OrderComplaintListingActivity.class, toList).setup();
        OrderComplaintListingActivity list = listController.get();
        RecyclerView complaints = list.findViewById(R.id.recyclerView);

        list.findViewById(R.id.add).performClick();
        NewComplaintActivity form = next(list, NewComplaintActivity.class);
        Spinner subject = form.findViewById(R.id.complaint_subject_spinner);
        // Subjects arrive asynchronously; waiting for all 4 entries makes sure setSelection(1)
        // picks a loaded subject.
        idleUntil(() -> subject.getCount() == 4);
        subject.setSelection(1);
        ((EditText) form.findViewById(R.id.description)).setText("One punnet was crushed.");
        // Delivers the gallery result directly; the form resolves the Uri through Gallery to the
        // copied PNG and must show it in the image view.
        form.onActivityResult(SELECT_PHOTO, Activity.RESULT_OK, picked());
        assertNotNull(((ImageView) form.findViewById(R.id.query_image)).getDrawable());

        form.findViewById(R.id.post).performClick();
        // Posting is asynchronous; the toast is checked only once the form is finishing.
        idleUntil(form::isFinishing);
        assertEquals("Complaint posted", ShadowToast.getTextOfLatestToast());

        listController.pause().resume();
        idleUntil(() -> complaints.findViewHolderForAdapterPosition(0) != null);
        View row = complaints.findViewHolderForAdapterPosition(0).itemView;
        // The subject picked at spinner position 1 shows on row 0, while the server stores it as
        // subject_id 2, so position and id differ by one here.
        assertEquals(subject.getItemAtPosition(1), ((TextView) row.findViewById(R.id.subject)).getText().toString());
        JSONObject stored = complaintsOf("1").getJSONObject(0);
        // The complaint is linked to its order through ref_object_id.
        assertEquals(orderId, stored.getString("ref_object_id"));
        assertEquals("2", stored.getString("subject_id"));

        row.performClick();
        ComplaintConversationActivity thread = next(list, ComplaintConversationActivity.class);
        RecyclerView replies = thread.findViewById(R.id.recyclerView);
        // A complaint with a photo shows two thread entries, the text at position 0 and the image
        // at position 1. The wait also requires the second holder to be bound before views are
        // read.
        idleUntil(() -> replies.getAdapter().getItemCount() == 2 && replies.findViewHolderForAdapterPosition(1) != null);
        View text = replies.findViewHolderForAdapterPosition(0).itemView, image = replies.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("One punnet was crushed.", ((TextView) text.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, image.findViewById(R.id.message_image).getVisibility());

        ((EditText) thread.findViewById(R.id.reply_text)).setText("Any update?");
        thread.findViewById(R.id.send).performClick();
        // The reply becomes a third entry, at position 2.
        idleUntil(() -> replies.getAdapter().getItemCount() == 3);
        assertEquals("Reply posted", ShadowToast.getTextOfLatestToast());
        // Scrolling makes the RecyclerView bind position 2, so its holder can be read.
        replies.scrollToPosition(2);
        idleUntil(() -> replies.findViewHolderForAdapterPosition(2) != null);
        assertEquals("Any update?", ((TextView) replies.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.message)).getText().toString());

        // a second complaint without a photo carries only its text
        list.findViewById(R.id.add).performClick();
        // This form gets no gallery result and no subject change, so it posts text only.
        NewComplaintActivity second = next(list, NewComplaintActivity.class);
        ((EditText) second.findViewById(R.id.description)).setText("The milk was warm.");
        second.findViewById(R.id.post).performClick();
        idleUntil(second::isFinishing);
        // Index 0 is now the second complaint. A reply_info of length 1 shows that its detail
        // holds the text alone, while the photo complaint's thread showed two entries.
        JSONObject detail = api("complaint", "{\"mod\":\"COMPLAINT_DETAIL\",\"data_arr\":{\"viewer_id\":\"1\",\"complaint_id\":\""
                + complaintsOf("1").getJSONObject(0).getString("complaint_id") + "\"}}");
        assertEquals(1, detail.getJSONObject("data").getJSONObject("success").getJSONArray("reply_info").length());
    }

    @Test
    public void unreadablePhotoIsRefusedAndLoggedOutPostAsksLoginAndSendsNothing() throws Exception {
        // Built straight from an Intent carrying order id 1001, with no customer saved by this
        // test.
        NewComplaintActivity form = Robolectric.buildActivity(NewComplaintActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewComplaintActivity.class).putExtra("order_id", "1001")).setup().get();
        // Points Gallery at a cache file that does not exist, so the picked path cannot be read.
        Gallery.path = new File(form.getCacheDir(), "missing.png").getAbsolutePath();
        form.onActivityResult(SELECT_PHOTO, Activity.RESULT_OK, picked());
        // startsWith allows the toast to carry more text after this message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load Image. Please try again."));
        // A failed pick leaves file_data in the default preferences unset or empty.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(form).getString("file_data", ""));

        ((EditText) form.findViewById(R.id.description)).setText("Late again");
        form.findViewById(R.id.post).performClick();
        // Without a customer, posting starts the login screen instead.
        Intent login = shadowOf(form).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
        // Idling for 300 ms gives any request that was sent time to reach the server before the
        // empty list is checked.
        TestBackend.idleFor(300);
        assertEquals(0, complaintsOf("1").length());
    }
}
