/*
 * Drives the login screens against the WithServer backend and a phone sign-in helper that records
 * the last SMS sent to each number. The helpers find buttons by their text, open LoginScreen from
 * the login popup, pass a finished child's result back to its parent and read the code from the
 * SMS. With them, each test walks a whole flow: code login from the drawer, sign-up of a new
 * number from the cart through to the order, password login with its input checks, and backing out
 * of the code or sign-up screen. Results are checked in the single local Customer row, and for two
 * flows also on the server.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleFor;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.dalvolin.blueberry.CartScreen;
import com.dalvolin.blueberry.CheckOutScreen;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.LoginScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.SignUpManualyScreen;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.VerifyNumberScreen;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;
import signin.PhoneSignIn;

/** Job 7: log in by number and code (known and new customer) and by mobile and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends WithServer {

    @Before
    public void setUp() {
        GlobalMethods.saveResponse("instance", "customer");
    }

    /** The view showing text (for buttons that have no id). */
    static View button(Activity activity, String text) {
        // findViewsWithText matches views whose text contains this string, ignoring case; the
        // first match is used, and finding none throws.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Clicks "Login" in the login popup that parent shows and returns the LoginScreen it starts. */
    static LoginScreen fromPopup(Activity parent, int button) {
        // Takes the latest dialog shown anywhere, so the popup must have been opened just before
        // this call.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.findViewById(button).performClick();
        return next(parent, LoginScreen.class);
    }

    /** Hands child's result to parent, as Android does when child has finished. */
    static void returnTo(Activity parent, int requestCode, Activity child) {
        // Fails early if child has not finished, because its result is only final then.
        assertTrue(child + " still open", child.isFinishing());
        // Delivers the child's recorded result code and Intent to parent under requestCode.
        shadowOf(parent).callOnActivityResult(requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Types mobile, asks for the code and returns the verification screen, code not yet entered. */
    private static VerifyNumberScreen askCode(LoginScreen login, String mobile) {
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        // The screen has no id on this button, so it is found by its text.
        button(login, "Get one-time code").performClick();
        return next(login, VerifyNumberScreen.class);
    }

    /** Enters the code from the phone's SMS and returns to the login screen. */
    static void verify(LoginScreen login, String mobile) {
        VerifyNumberScreen verify = askCode(login, mobile);
        // The code is the last 6 characters of the SMS; for example, a message ending in 123456
        // gives 123456.
        String sms = PhoneSignIn.lastSms(mobile);
        ((EditText) verify.findViewById(R.id.code)).setText(sms.substring(sms.length() - 6));
        verify.findViewById(R.id.verify).performClick();
        // The code screen's result goes back to the login under LoginScreen.APP_REQUEST_CODE.
        returnTo(login, LoginScreen.APP_REQUEST_CODE, verify);
    }

    private static Customer customer() {
        // Returns the first saved Customer, or null when none is saved; the tests take null to
        // mean nobody is logged in.
        return new Select().from(Customer.class).executeSingle();
    }

    @Test
    public void knownCustomerLogsInWithCodeFromTheDrawer() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.nav_profile).performClick();
        // Opening the profile from the drawer shows the login popup, whose login button starts
        // LoginScreen.
        LoginScreen login = fromPopup(home, R.id.btn_checkout_login_login);
        verify(login, "9876543210");
        // Verification is followed by a server call; the screen finishes with RESULT_OK only once
        // that completes.
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("1", customer().getCustomer_id());
        assertEquals("9876543210", customer().getMobile());

        // Delivers the login result to the home screen under request 100, then idles the looper so
        // the title switches to Profile.
        returnTo(home, 100, login);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Profile", ((TextView) home.findViewById(R.id.action_bar_title)).getText().toString());
    }

    @Test
    public void newCustomerSignsUpFromTheCartAndTheOrderGoesOn() throws Exception {
        // One cart item at 149.00, above the minimum order of 100 set next, so the cart goes on to
        // the login popup.
        new CartProduct("1", "Fresh Blueberries", "Berry Farm", "125", "149.00", "1", "g", "", "customer").save();
        // The home screen's Featured tab stores the minimum order on the way to the cart.
        GlobalMethods.saveValueInSharedPreferences(RuntimeEnvironment.getApplication(), "minimum_order_amount", "100");
        CartScreen cart = Robolectric.buildActivity(CartScreen.class).setup().get();
        cart.findViewById(R.id.continue_button).performClick();
        LoginScreen login = fromPopup(cart, R.id.btn_checkout_login_signup);
        // This number has no customer, so after verification the login starts the sign-up screen,
        // prefilled with the number.
        verify(login, "9000000001");
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        SignUpManualyScreen signUp = next(login, SignUpManualyScreen.class);
        assertEquals("9000000001", ((TextView) signUp.findViewById(R.id.mobile)).getText().toString());
        ((EditText) signUp.findViewById(R.id.name)).setText("Neha Verma");
        ((EditText) signUp.findViewById(R.id.email)).setText("neha@example");
        signUp.findViewById(R.id.register).performClick();
        // An address without a dot after the @ is refused with an email error.
        assertEquals("Not a valid Email.", ((EditText) signUp.findViewById(R.id.email)).getError().toString());
        ((EditText) signUp.findViewById(R.id.email)).setText("neha@example.com");
        signUp.findViewById(R.id.register).performClick();
        idleUntil(signUp::isFinishing);
        // Sign-up's result returns to the login under request 1.
        returnTo(login, 1, signUp);
        idleUntil(login::isFinishing);
        // The new customer is stored locally with id 1001 and the entered name.
        assertEquals("1001", customer().getCustomer_id());
        assertEquals("Neha Verma", customer().getFirst_name());

        returnTo(cart, 100, login);
        idleUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
        next(cart, CheckOutScreen.class);
        // The order the cart goes on to place is read back as 1002 and carries customer 1001 and
        // the email just entered.
        JSONObject order = CheckoutJobTest.order("1002");
        assertEquals("1001", order.getString("customer_id"));
        assertEquals("neha@example.com", order.getString("customer_email"));
    }

    @Test
    public void passwordLoginRefusesWrongPasswordAndBadInput() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        EditText mobile = login.findViewById(R.id.mobile);
        EditText password = login.findViewById(R.id.password);
        View loginButton = button(login, "Login with password");
        mobile.setText("call me");
        // The one-time-code button checks the number first: "call me" is not a 10-digit number.
        button(login, "Get one-time code").performClick();
        assertEquals("Please enter a valid 10-digit number", mobile.getError().toString());
        mobile.setText("9123456780");
        // With a valid number, the password button then requires a password.
        loginButton.performClick();
        assertEquals("Please Enter Password.", password.getError().toString());

        // The wrong password shows a toast, saves no customer and leaves the screen open; the
        // right one, set next, logs in customer 2.
        password.setText("blue1234");
        loginButton.performClick();
        idleUntil(() -> "Invalid Mobile Number or Password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(customer());
        assertFalse(login.isFinishing());

        password.setText("berry5678");
        loginButton.performClick();
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("2", customer().getCustomer_id());
        assertEquals("Priya", customer().getFirst_name());
        // the login registers the app's device id with the server
        JSONObject priya = (JSONObject) ((List<?>) TestBackend.field(ReplacementServer.class, server, "customers")).get(1);
        // The device id reaches the server after login finishes, so the test waits for it.
        idleUntil(() -> priya.has("device_id"));
        assertEquals(GlobalMethods.getFromSharedPreferences(login, "device_id"), priya.optString("device_id"));
    }

    @Test
    public void backingOutOfVerifyOrSignUpLogsNobodyIn() {
        LoginScreen first = Robolectric.buildActivity(LoginScreen.class).setup().get();
        verify(first, "9876543210");
        idleUntil(first::isFinishing);
        // Clears the first login so the later checks start with no local customer.
        new Delete().from(Customer.class).execute();

        // A later login: backing out of the code screen must not reuse the earlier verification.
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        VerifyNumberScreen verify = askCode(login, "9123456780");
        // Backing out of the code screen returns to the login without a fresh verification of this
        // number.
        verify.onBackPressed();
        returnTo(login, LoginScreen.APP_REQUEST_CODE, verify);
        // After 1000 ms of idling, the login has closed and saved no customer, so the earlier
        // verification of the other number was not reused.
        idleFor(1000);
        assertTrue(login.isFinishing());
        assertNull(customer());

        // A new number: backing out of sign-up closes the login instead of asking again.
        LoginScreen again = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // A number with no customer, so verification leads to sign-up.
        verify(again, "9000000002");
        idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        SignUpManualyScreen signUp = next(again, SignUpManualyScreen.class);
        // Backing out of sign-up returns to the login under request 1.
        signUp.onBackPressed();
        returnTo(again, 1, signUp);
        // After idling, the login has closed, started no further screen and saved no customer.
        idleFor(1000);
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNull(customer());
    }
}
