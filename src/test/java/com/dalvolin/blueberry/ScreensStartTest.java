/*
 * Smoke test over the whole UI, run against a fresh replacement server with a logged-in customer
 * stored. One test inflates each XML file under the layout folder inside a throwaway PaymentFail
 * activity. The other starts each listed activity through Robolectric with the intent extras its
 * callers pass, then lets pending replies arrive. Either test stops at the first failure and names
 * the layout or screen in the AssertionError.
 */
package com.dalvolin.blueberry;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.Notification;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Every layout inflates, and every screen starts with the extras its callers give, for a logged-in customer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest extends WithServer {

    @Before
    public void setUp() {
        // JUnit runs WithServer's @Before first, so the response store has just been cleared.
        // Storing "instance" as "customer" and saving customer 1 then gives every screen the
        // logged-in state, as AccountJobTest.logIn does.
        GlobalMethods.saveResponse("instance", "customer");
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
    }

    @Test
    public void everyLayoutInflates() {
        // The path is relative to the working directory, so the test has to run from the module
        // root; listFiles returns null when the folder is missing.
        for (File file : new File("src/main/res/layout").listFiles()) {
            // The file name without its extension is the resource name, so a file x.xml gives the
            // name x.
            String name = file.getName().replace(".xml", "");
            // A fresh started activity for each layout serves as a themed context, so views that
            // need activity theme attributes can inflate.
            PaymentFail host = Robolectric.buildActivity(PaymentFail.class).setup().get();
            try {
                // getIdentifier returns 0 for an unknown name. Inflating 0 then throws
                // Resources.NotFoundException, which the catch turns into a failure naming the
                // layout.
                int layout = host.getResources().getIdentifier(name, "layout", host.getPackageName());
                // The FrameLayout parent lets the root's layout params resolve, while attachToRoot
                // false makes inflate return the inflated root itself.
                assertNotNull(LayoutInflater.from(host).inflate(layout, new FrameLayout(host), false));
            } catch (RuntimeException e) {
                throw new AssertionError(name + " did not inflate", e);
            }
        }
    }

    @Test
    public void everyScreenStarts() {
        // Flat key/value pairs shared by both product-detail screens; the image URL points at the
        // server so image loads reach it.
        String[] product = {"product_id", "1", "product_name", "Fresh Blueberries", "brand_name", "Blueberry Farms",
                "product_size", "250 g", "product_unit", "g", "selling_price", "149", "product_image_url",
                server.baseUrl() + "images/product_blue.png", "percentagedisctxt", "25% off"};
        // Saved so NotificationReadActivity receives the id of a row that exists.
        Notification note = new Notification("1", "New Review Requested", "How was it?", "18-12-2026 10:00", "no_image", "no");
        note.save();
        // Each row is the activity class followed either by inline key/value pairs or by one
        // String[] of pairs; AddNewAddress appears once without and once with an address_id.
        Object[][] screens = {
                {SplashScreenActivity.class}, {LocationChooserActivity.class}, {ShoppingLocationChooserActivity.class},
                {ExpressChooserActivity.class, "express_button", "enabled"}, {HomeScreen.class}, {HomeActivity.class},
                {SearchScreen.class, "cat_id", "", "parent_category_name", "All Products", "sub_category_name", "",
                        "sub_cat_id", "", "sub_cat_list", "", "search_key", "", "special_flag", ""},
                {ProductsSearchScreen.class, "search_key", "berries"},
                {ProductsScreen.class, "cat_id", "1", "parent_category_name", "Fruits", "sub_category_name", "Berries",
                        "sub_cat_id", "101", "sub_cat_list", "", "search_key", "", "special_flag", ""},
                {ProductDetailsScreen.class, product}, {ProductDetailsActivity.class, product},
                {ImageViewActivity.class}, {ProductReviewsListingActivity.class, "product_id", "1", "product_name", "Fresh Blueberries"},
                {ProductWriteReviewActivity.class, "product_id", "1"}, {CartScreen.class}, {CheckOutScreen.class},
                {WebViewActivity.class, "url", server.baseUrl() + "pay/0"}, {PaymentSucess.class, "invoice_no", "INV1", "message", "Placed"},
                {PaymentFail.class, "reason", "failed"}, {AddNewAddress.class}, {AddNewAddress.class, "address_id", "1"},
                {SelectLocationActivity.class, "lat", "28.47", "lng", "77.03"}, {SelectItemActivity.class, "listFor", "Governate"},
                {LoginScreen.class}, {VerifyNumberScreen.class, "mobileNumber", "9876543210"},
                {SignUpManualyScreen.class, "mobile_number", "9000000000", "customer_id", ""}, {SortbyScreen.class},
                {ManageAccount.class}, {ManageAddress.class},
                {OrderDetails.class, "order_id", "1", "invoice", "INV1", "date", "2026-12-18", "total", "100", "status", "Pending"},
                {ProductListingActivity.class, "cat_id", "1", "sub_cat_id", "101", "sub_category_name", "Berries", "parent_category_name", "Fruits"},
                {DeliverySchedulerActivity.class}, {ChooseAddressActivity.class}, {OrderConfirmActivity.class},
                {OrderTrackingActivity.class, "order_id", "1", "invoice", "INV1"}, {OrderComplaintListingActivity.class, "order_id", "1"},
                {NewComplaintActivity.class, "order_id", "1"},
                {ComplaintConversationActivity.class, "subject", "Late delivery", "complaint_id", "1", "subject_id", "1"},
                {NotificationReadActivity.class, "id", note.getId()}, {EnquiryActivity.class},
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            // A two-element row keeps its pairs in the array at index 1, so pairs start at 0;
            // otherwise they follow the class and start at 1. For example {ProductsSearchScreen,
            // "search_key", "berries"} has length 3, so i=1 puts search_key=berries and the loop
            // stops at i=3. A row holding only the class gets no extras.
            Object[] extras = screen.length == 2 ? (Object[]) screen[1] : screen;
            for (int i = screen.length == 2 ? 0 : 1; i + 1 < extras.length; i += 2) {
                // The notification id is not a String, so a Long is unboxed into a long extra
                // rather than cast to String, which would throw ClassCastException.
                if (extras[i + 1] instanceof Long) {
                    intent.putExtra((String) extras[i], (long) (Long) extras[i + 1]);
                } else {
                    intent.putExtra((String) extras[i], (String) extras[i + 1]);
                }
            }
            try {
                assertNotNull(Robolectric.buildActivity(type, intent).setup().get());
                // Lets the replies this screen requested be delivered inside the try, so a failure
                // while handling them is blamed on this screen.
                TestBackend.idleFor(200);
            } catch (RuntimeException | AssertionError e) {
                throw new AssertionError(type.getSimpleName() + " did not start", e);
            }
        }
    }
}
