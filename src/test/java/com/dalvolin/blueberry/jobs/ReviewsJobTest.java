/*
 * Robolectric tests of product reviews: the rating summary and list in
 * ProductReviewsListingActivity, writing a review in ProductWriteReviewActivity, editing one's own
 * review in a dialog, and paging through the list. productPage builds ProductDetailsScreen with a
 * fixed set of extras, and OutsideLinksJobTest also uses it. Each listing is opened from that
 * page, and results are checked both on screen and in the server's REVIEW_LIST reply returned by
 * reviews. The paging test seeds eleven reviews through the API and points Constants.API_DOMAIN at
 * an unusable address for one scroll before restoring it, so one page request fails before a later
 * one succeeds.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleFor;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.TestBackend.api;
import static com.dalvolin.blueberry.jobs.OrdersJobTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvolin.blueberry.LoginScreen;
import com.dalvolin.blueberry.ProductDetailsScreen;
import com.dalvolin.blueberry.ProductReviewsListingActivity;
import com.dalvolin.blueberry.ProductWriteReviewActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReviewsJobTest extends WithServer {

    @Before
    public void setUp() {
        GlobalMethods.saveResponse("instance", "customer");
    }

    /** The product page with the extras ProductsAdapter gives it. */
    static ProductDetailsScreen productPage(String id, String name) {
        // Callers vary only the id and name, so brand, size, unit, price and discount are the same
        // for every page built here.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsScreen.class);
        i.putExtra("product_name", name);
        i.putExtra("brand_name", "Blueberry Farms");
        i.putExtra("product_id", id);
        i.putExtra("product_size", "125");
        i.putExtra("product_unit", "g");
        i.putExtra("selling_price", "149.00");
        i.putExtra("product_image_url", "");
        i.putExtra("percentagedisctxt", "25% off");
        return Robolectric.buildActivity(ProductDetailsScreen.class, i).setup().get();
    }

    /**
     * Two overloads let the same text lookup work on an activity and on a row or dialog view.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private JSONObject reviews(String productId) throws Exception {
        // Asks for up to 50 reviews starting at 0, more than the eleven any test here creates, so
        // a check can read the saved data directly.
        return api("product-review", "{\"mod\":\"REVIEW_LIST\",\"data_arr\":{\"product_id\":\"" + productId + "\",\"start\":\"0\",\"limit\":\"50\"}}");
    }

    private static RecyclerView list(ProductReviewsListingActivity listing) {
        return listing.findViewById(R.id.recyclerView);
    }

    @Test
    public void ratingSummaryAndListThenWriteAReview() throws Exception {
        logIn();
        ProductDetailsScreen page = productPage("1", "Fresh Blueberries");
        ((RatingBar) page.findViewById(R.id.productReviewStar)).setRating(4f);
        page.findViewById(R.id.writereviewtextOnClick).performClick();
        ProductReviewsListingActivity listing = next(page, ProductReviewsListingActivity.class);
        // The condition needs both the single row and a total count of "1" before the summary is
        // read.
        idleUntil(() -> list(listing).getChildCount() == 1 && text(listing, R.id.total_count).equals("1"));
        assertEquals("Fresh Blueberries", listing.getSupportActionBar().getTitle().toString());
        // One review of 4 stars gives an average of 4.0, count_4 of 1, and progress_4 of 100,
        // since that one review is all of them.
        assertEquals("4.0 out of 5 Stars", text(listing, R.id.total_vs_avg));
        assertEquals("1", text(listing, R.id.count_4));
        assertEquals(100, ((ProgressBar) listing.findViewById(R.id.progress_4)).getProgress());
        View row = list(listing).getChildAt(0);
        assertEquals("Very fresh", text(row, R.id.title));
        // This review is by another customer, so the row shows that reviewer's name and hides the
        // edit controls.
        assertEquals("By Priya Sharma on 2024-05-02 10:15:00", text(row, R.id.by_and_date));
        assertEquals("Not Verified Purchase", text(row, R.id.verified_purchase));
        assertEquals(View.GONE, row.findViewById(R.id.editable_layout).getVisibility());

        listing.findViewById(R.id.writereviewedit).performClick();
        ProductWriteReviewActivity write = next(listing, ProductWriteReviewActivity.class);
        assertEquals(4f, ((RatingBar) write.findViewById(R.id.productReviewStar)).getRating(), 0f);
        ((EditText) write.findViewById(R.id.edittextreview)).setText("Juicy and sweet");
        ArrayList<View> submit = new ArrayList<>();
        // The submit button is found by its visible text.
        write.getWindow().getDecorView().findViewsWithText(submit, "Submit Review", View.FIND_VIEWS_WITH_TEXT);
        submit.get(0).performClick();
        // The form finishing, then the toast, mark the submit as done.
        idleUntil(write::isFinishing);
        assertEquals("Thank you for your review.", ShadowToast.getTextOfLatestToast());
        // Index 0 of the reply is taken as the review just written: customer 1, the typed title,
        // and the rating returned as "4.0".
        JSONObject mine = reviews("1").getJSONObject("data").getJSONArray("success").getJSONObject(0);
        assertEquals("1", mine.getString("customer_id"));
        assertEquals("Juicy and sweet", mine.getString("review_title"));
        assertEquals("4.0", mine.getString("rating"));
    }

    @Test
    public void editOwnReviewInTheList() throws Exception {
        logIn();
        ProductDetailsScreen page = productPage("2", "Strawberries");
        // Tapping the rating bar also opens the listing.
        page.findViewById(R.id.productReviewStar).performClick();
        ProductReviewsListingActivity listing = next(page, ProductReviewsListingActivity.class);
        idleUntil(() -> list(listing).getChildCount() == 1);
        View row = list(listing).getChildAt(0);
        // "By Me on" marks the logged-in customer's own review, which has an edit control.
        assertTrue(text(row, R.id.by_and_date).startsWith("By Me on "));
        row.findViewById(R.id.edit).performClick();
        // The edit dialog is a MaterialDialog; its custom view holds the title, description and
        // rating fields.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View form = dialog.getCustomView();
        assertEquals("Loved them", text(form, R.id.title));
        ((TextView) form.findViewById(R.id.title)).setText("Still loved them");
        ((TextView) form.findViewById(R.id.description)).setText("Sweet every time.");
        ((RatingBar) form.findViewById(R.id.rating)).setRating(3f);
        // The positive button posts the edit. After the success toast, the server reply is checked
        // for the new title, description and a 3.0 rating.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil(() -> "Review Submitted Successfully.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject mine = reviews("2").getJSONObject("data").getJSONArray("success").getJSONObject(0);
        assertEquals("Still loved them", mine.getString("review_title"));
        assertEquals("Sweet every time.", mine.getString("review_description"));
        assertEquals("3.0", mine.getString("rating"));
    }

    /** Pages neither repeat nor stop after one fails; the oldest review, last, is by a buyer and reads as verified on its reused row. */
    @Test
    public void guestIsAskedToLogInAndPagesDoNotRepeat() throws Exception {
        for (int i = 0; i < 11; i++) {
            // Each pass registers a new customer. "90000000" + (10 + i) gives 9000000010 up to
            // 9000000020, so every mobile number is distinct.
            String id = api("customer-reg", "{\"mod\":\"MOBILE_REG_FB\",\"data_arr\":{\"mobile\":\"90000000" + (10 + i) + "\"}}")
                    .getJSONObject("data").getJSONObject("success").getString("customer_id");
            // Only the first customer orders product 3, which makes that review the one from a
            // buyer.
            if (i == 0) api("order-place", "{\"mod\":\"CART_ORDER\",\"data_arr\":{\"customer_id\":\"" + id
                    + "\",\"order_source\":\"Android\",\"cartItemArr\":[{\"product_id\":\"3\",\"qty\":\"1\"}]}}");
            api("product-review", "{\"mod\":\"ADD_REVIEW\",\"data_arr\":{\"product_id\":\"3\",\"customer_id\":\"" + id
                    + "\",\"rating\":\"5\",\"review_title\":\"Review " + i + "\"}}");
        }
        // No logIn here, so the listing is used as a guest.
        ProductDetailsScreen page = productPage("3", "Oranges");
        page.findViewById(R.id.writereviewtextOnClick).performClick();
        ProductReviewsListingActivity listing = next(page, ProductReviewsListingActivity.class);
        // The first page holds 10 of the 11 reviews.
        idleUntil(() -> list(listing).getAdapter().getItemCount() == 10);
        String backend = Constants.API_DOMAIN;
        // Port 1 on the loopback address has no backend behind it, so the page request this scroll
        // triggers cannot succeed.
        Constants.API_DOMAIN = "http://127.0.0.1:1/sapi/"; // the network is down for the first scroll
        list(listing).scrollBy(0, 3000);
        idleFor(500);
        // Restores the real domain. The small scroll up and the scroll back down let the page that
        // failed be requested again.
        Constants.API_DOMAIN = backend;
        list(listing).scrollBy(0, -300);
        list(listing).scrollBy(0, 3000);
        idleUntil(() -> list(listing).getAdapter().getItemCount() > 10);
        idleFor(300);
        // Exactly 11 after a further 300 ms: ten from the first page and the eleventh added once.
        assertEquals(11, list(listing).getAdapter().getItemCount());
        list(listing).scrollBy(0, 3000);
        shadowOf(listing.getMainLooper()).idle();
        // Position 10 is the oldest review, written by the customer who ordered product 3; its row
        // is checked after being bound during the last scroll.
        assertEquals("Verified Purchase", text(list(listing).findViewHolderForAdapterPosition(10).itemView, R.id.verified_purchase));

        listing.findViewById(R.id.writereviewedit).performClick();
        // A guest who taps write review gets the login dialog. Its login button starts LoginScreen
        // for a result.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_checkout_login_login).performClick();
        assertEquals(LoginScreen.class.getName(), shadowOf(listing).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
