/*
 * Tests of the account screen reached from HomeScreen's profile drawer, run against a fresh server
 * with customer 1 logged in before each test. One test edits the name, email and password, checks
 * the server's copy and the profile line, then logs out. The other checks the three validation
 * errors and that none of them sends an update. Its static helpers (logIn, homeOnProfile, api,
 * click, type, text) are shared with the other job tests.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleFor;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.ManageAccount;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends WithServer {

    @Before
    public void setUp() {
        logIn();
    }

    @Test
    public void manageAccountSavesNameEmailAndPasswordThenLogsOut() throws Exception {
        ActivityController<HomeScreen> home = homeOnProfile();
        home.get().findViewById(R.id.manage_account).performClick();
        ManageAccount account = next(home.get(), ManageAccount.class);
        // The seed customer's title, first name and last name joined by spaces.
        assertEquals("Mr Arun Kumar", text(account, R.id.user_name));

        type(account, R.id.user_name, "Mr Arun Verma");
        type(account, R.id.email, "arun.verma@example.com");
        type(account, R.id.password_1, "berry2024");
        type(account, R.id.password_2, "berry2024");
        account.findViewById(R.id.save).performClick();
        // The toast appears once the update reply is handled, so waiting for it puts the server
        // checks below after the save.
        idleUntil(() -> "Profile Updated.".equals(ShadowToast.getTextOfLatestToast()));

        // the new password logs in and the server holds the new name and email
        JSONObject info = api("customer-reg", "CUSTOMER_DETAIL", new JSONObject().put("mobile", "9876543210")
                .put("password", "berry2024")).getJSONObject("data").getJSONObject("success");
        // The title is kept apart, so the typed "Mr Arun Verma" comes back as first name Arun and
        // last name Verma.
        assertEquals("Arun Verma arun.verma@example.com", info.getString("firstname") + " "
                + info.getString("lastname") + " " + info.getString("email"));
        // Pausing and resuming HomeScreen makes the profile show the saved email; the line reads
        // email/mobile.
        home.pause().resume();
        assertEquals("arun.verma@example.com/9876543210", text(home.get(), R.id.email_id));

        account.findViewById(R.id.logout).performClick();
        // Logging out finishes ManageAccount and removes every Customer row.
        assertTrue(account.isFinishing());
        assertTrue(new Select().from(Customer.class).execute().isEmpty());
    }

    @Test
    public void shortOrMismatchedPasswordAndBadEmailAreRefused() throws Exception {
        ManageAccount account = Robolectric.buildActivity(ManageAccount.class).setup().get();
        type(account, R.id.password_1, "abc12");
        type(account, R.id.password_2, "abc12");
        account.findViewById(R.id.save).performClick();
        // abc12 has 5 characters, one short of the minimum.
        assertEquals("Minimum 6 characters required.", error(account, R.id.password_1));

        type(account, R.id.password_1, "abc123");
        // Both values are 6 characters long, so the length check passes and only the match check
        // fails.
        type(account, R.id.password_2, "abc124");
        account.findViewById(R.id.save).performClick();
        assertEquals("Password doesn't match.", error(account, R.id.password_2));

        // Empty passwords leave the email as the only field to fail; arun@ has no domain part.
        type(account, R.id.password_1, "");
        type(account, R.id.password_2, "");
        type(account, R.id.email, "arun@");
        account.findViewById(R.id.save).performClick();
        assertEquals("Not a valid Email.", error(account, R.id.email));

        // Gives any request sent despite the errors 300 ms to arrive; the seed password blue1234
        // must still be authorized afterwards.
        idleFor(300);
        assertEquals("Authorized", api("customer-reg", "CUSTOMER_DETAIL", new JSONObject()
                .put("mobile", "9876543210").put("password", "blue1234")).getString("status_message"));
    }

    /** The seed customer 1 as LoginScreen saves it after a login. */
    static void logIn() {
        GlobalMethods.saveResponse("instance", "customer");
        // Deleting first keeps exactly one Customer row when a test logs in again.
        new Delete().from(Customer.class).execute();
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
    }

    /** HomeScreen with the drawer's Profile item clicked, so ProfileFragment is shown. */
    static ActivityController<HomeScreen> homeOnProfile() {
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        home.get().findViewById(R.id.nav_profile).performClick();
        // Runs the pending fragment transaction so ProfileFragment's views exist.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Posts {"mod", "data_arr"} to the server's sapi/endpoint, as the app does. */
    static JSONObject api(String endpoint, String mod, JSONObject data) throws Exception {
        return TestBackend.api(endpoint, new JSONObject().put("mod", mod).put("data_arr", data).toString());
    }

    /** Clicks the view showing exactly this text. */
    static void click(Activity activity, String text) {
        // Idles first so views added by pending work can be found.
        shadowOf(Looper.getMainLooper()).idle();
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
    }

    private static View find(View view, String text) {
        // The search is depth-first in child order, and the first exact match wins, hidden views
        // included.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        // String.valueOf turns a missing error into "null", so the comparison fails with a
        // readable message.
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }
}
