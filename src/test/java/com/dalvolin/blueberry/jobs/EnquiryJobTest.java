/*
 * Tests the help-and-contact enquiry screen under Robolectric against the WithServer backend. It
 * covers a post with a camera photo, a post with a gallery photo followed by one without a photo,
 * and the form's field checks and login redirect. Each test starts logged in, with camera and
 * storage permissions granted, and reads back what the server stored through the enquiry list. The
 * photo source is picked from the popup menu found through the shadow window manager. A seed PNG
 * is written where the app will read it, and the sent attachment is decoded to confirm it still
 * holds an image of the same width.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleFor;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.jobs.AccountJobTest.api;
import static com.dalvolin.blueberry.jobs.AccountJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.activeandroid.query.Delete;
import com.dalvolin.blueberry.EnquiryActivity;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.LoginScreen;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * In the list that enquiries() returns, the first enquiry posted in a test is at index 0 and the
 * next at index 1.
 */
@RunWith(RobolectricTestRunner.class)
public class EnquiryJobTest extends WithServer {

    @Before
    public void setUp() {
        // Granting these permissions up front lets the add-photo choice start the camera or
        // gallery Intent without a permission request to answer first.
        AccountJobTest.logIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void helpAndContactPostsAnEnquiryWithACameraPhoto() throws Exception {
        // Starts from the home screen on the profile page, where the help-and-contact entry is
        // tapped.
        HomeScreen home = AccountJobTest.homeOnProfile().get();
        home.findViewById(R.id.helpContact).performClick();
        EnquiryActivity enquiry = next(home, EnquiryActivity.class);

        enquiry.findViewById(R.id.add_photo).performClick();
        // The add-photo button opens a popup menu, whose item is tapped by its title.
        choose(enquiry, "Take a photo");
        Intent camera = shadowOf(enquiry).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its photo to the file behind the Uri it was given (the provider's external-path root)
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the output Uri's last path segment is used, placed under external storage; the file
        // is written before the result is delivered so the app can read it.
        writePhoto(new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()));
        // The camera returns no data Intent, so the app must read the photo from the output Uri it
        // supplied itself.
        shadowOf(enquiry).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) enquiry.findViewById(R.id.query_image)).getDrawable());

        type(enquiry, R.id.title, "Late delivery");
        type(enquiry, R.id.description, "My order came a day late.");
        enquiry.findViewById(R.id.post).performClick();
        idleUntil(() -> "Enquiry posted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(enquiry.isFinishing());

        // Only the title and description were typed; name, email and mobile in the stored enquiry
        // come from the logged-in customer.
        JSONObject stored = enquiries().getJSONObject(0);
        assertEquals("Late delivery|Arun Kumar|arun@example.com|9876543210|My order came a day late.",
                stored.getString("subject") + "|" + stored.getString("name") + "|" + stored.getString("email") + "|"
                        + stored.getString("mobile") + "|" + stored.getString("reply_msg"));
        assertSentImage(stored);
    }

    @Test
    public void aGalleryPhotoIsSentToo() throws Exception {
        EnquiryActivity enquiry = Robolectric.buildActivity(EnquiryActivity.class).setup().get();
        enquiry.findViewById(R.id.add_photo).performClick();
        choose(enquiry, "Choose from gallery");
        Intent gallery = shadowOf(enquiry).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // the gallery answers with the MediaStore Uri of a stored photo
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "damage.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting into MediaStore gives the content Uri the gallery would return; the row's DATA
        // column gives the file path behind it, where the seed PNG is then written.
        Uri picked = enquiry.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor stored = enquiry.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            stored.moveToFirst();
            writePhoto(new File(stored.getString(0)));
        }
        // The gallery's answer carries the picked Uri as its data.
        shadowOf(enquiry).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(((ImageView) enquiry.findViewById(R.id.query_image)).getDrawable());

        type(enquiry, R.id.title, "Photo of the damage");
        type(enquiry, R.id.description, "See the photo.");
        enquiry.findViewById(R.id.post).performClick();
        idleUntil(() -> "Enquiry posted".equals(ShadowToast.getTextOfLatestToast()));
        assertSentImage(enquiries().getJSONObject(0));

        // a later enquiry without a photo sends none
        EnquiryActivity next = Robolectric.buildActivity(EnquiryActivity.class).setup().get();
        // A fresh enquiry screen with no photo; its enquiry lands at index 1, after the gallery
        // one.
        type(next, R.id.title, "Sunday delivery");
        type(next, R.id.description, "Do you deliver on Sundays?");
        next.findViewById(R.id.post).performClick();
        idleUntil(next::isFinishing);
        // The enquiry still carries an attachment entry, but its file_data is empty.
        assertEquals("", enquiries().getJSONObject(1).getJSONArray("attachment").getJSONObject(0).getString("file_data"));
    }

    @Test
    public void titleAndDescriptionAreRequiredAndALoggedOutUserIsSentToLogin() throws Exception {
        EnquiryActivity enquiry = Robolectric.buildActivity(EnquiryActivity.class).setup().get();
        // Empty fields are flagged one at a time as EditText errors: the title first, then the
        // description once the title is filled.
        enquiry.findViewById(R.id.post).performClick();
        assertEquals("Please give a title to this enquiry.", error(enquiry, R.id.title));
        type(enquiry, R.id.title, "Question");
        enquiry.findViewById(R.id.post).performClick();
        assertEquals("Please give detailed description.", error(enquiry, R.id.description));

        // Deleting every local Customer leaves no customer, so the next post opens LoginScreen
        // with "from" set to enquiry and sends nothing.
        new Delete().from(Customer.class).execute();
        type(enquiry, R.id.description, "Do you deliver on Sundays?");
        enquiry.findViewById(R.id.post).performClick();
        assertEquals("enquiry", next(enquiry, LoginScreen.class).getIntent().getStringExtra("from"));
        // Idling for 300 ms lets any stray request land before the list is checked to be empty.
        idleFor(300);
        assertEquals(0, enquiries().length());
    }

    /** Taps the item with this title in the popup menu the app is showing. */
    private static void choose(Activity activity, String title) {
        // Idles the main looper so the popup shown by the click is attached before the windows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the most recently added window, last in the shadow window manager's list, to be
        // the popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // Passes the adapter's own view and id, so the popup's item-click handling runs as
                // it would for a real tap.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails with the missing title when no menu item matches.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none;
     * for a view that is not a ViewGroup, the loop stops at once.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes a real small image (a seed PNG). */
    private static void writePhoto(File file) throws Exception {
        // Creates any missing parent folders first, so the copy can write to the external-storage
        // or MediaStore path.
        file.getParentFile().mkdirs();
        try (InputStream in = EnquiryJobTest.class.getResourceAsStream("/images/product_blue.png")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void assertSentImage(JSONObject enquiry) throws Exception {
        JSONObject attachment = enquiry.getJSONArray("attachment").getJSONObject(0);
        // Both camera and gallery photos are sent under the fixed name query_image.jpg.
        assertEquals("query_image.jpg", attachment.getString("file_name"));
        // the seed PNG is 32 px wide; the app sends it re-encoded as JPEG
        byte[] jpeg = Base64.decode(attachment.getString("file_data"), Base64.DEFAULT);
        // The Base64 data must decode to a bitmap 32 px wide, the seed's width, so it is a real
        // image of the seed's size.
        assertEquals(32, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    private static JSONArray enquiries() throws Exception {
        // Builds the request with AccountJobTest.api from the endpoint, the module name and an
        // empty data object.
        return api("enquiry", "ENQUIRY_LIST", new JSONObject()).getJSONObject("data").getJSONArray("success");
    }

    private static String error(Activity activity, int id) {
        // String.valueOf turns a missing error into the text "null" instead of throwing, so a
        // mismatch shows up as a plain assertion failure.
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }
}
