/*
 * Robolectric tests of ProductDetailsScreen reached three ways: from search results, from a
 * related-product row, and from a bare intent. openFromSearch drives SearchJobTest.results, taps
 * the first grid image, and hands the started page to loaded. loaded returns only once the price
 * text is filled, and every check on prices, description, size, related rows and sharing runs
 * after that. The tests also open each pager image in the full-screen viewer, and check a product
 * whose price equals its MRP.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.field;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.jobs.BrowseJobTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.dalvolin.blueberry.ImageViewActivity;
import com.dalvolin.blueberry.ProductDetailsScreen;
import com.dalvolin.blueberry.ProductsSearchScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerDrawable;
import com.facebook.shimmer.ShimmerFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The product page (ProductDetailsScreen) reached from search results: images, prices, description, related products, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ProductPageJobTest extends WithServer {

    /** Home, search for query, tap the first result's image: the product page once it is loaded. */
    private static ProductDetailsScreen openFromSearch(String query) {
        // results types the query on SearchScreen and returns the ProductsSearchScreen that opens.
        ProductsSearchScreen results = SearchJobTest.results(query);
        RecyclerView grid = results.findViewById(R.id.recyclerview_products);
        idleUntil(() -> grid.getChildCount() > 0);
        // The click goes to the row's image view, not to the row itself.
        grid.getChildAt(0).findViewById(R.id.img_product_a_image).performClick();
        return loaded(next(results, ProductDetailsScreen.class));
    }

    private static ProductDetailsScreen loaded(ProductDetailsScreen page) {
        // The price text is the readiness signal; every other field is read only after it is
        // non-empty.
        idleUntil(() -> text(page, R.id.txt_product_d_price).length() > 0);
        return page;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View pageImage(ProductDetailsScreen page, int index) {
        // The tag follows the "android:switcher:<pager id>:<position>" format that
        // FragmentPagerAdapter gives its pages. getView() is null until that page fragment is
        // created, which would throw here.
        return page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_product_details + ":" + index)
                .getView().findViewById(R.id.img_product_d_image);
    }

    @Test
    public void productPageShowsPricesDescriptionRelatedProductsAndShares() {
        ProductDetailsScreen page = openFromSearch("blueberries");
        assertEquals("Fresh Blueberries", text(page, R.id.txt_product_d_title));
        assertEquals("Blueberry Farms", text(page, R.id.txt_product_d_category));
        assertEquals("₹ 149.00", text(page, R.id.txt_product_d_price));
        CharSequence mrp = ((TextView) page.findViewById(R.id.mrptxt_product_d_price)).getText();
        assertEquals("₹ 199", mrp.toString());
        // Exactly one StrikethroughSpan over the MRP text marks it as struck out.
        assertEquals(1, ((Spanned) mrp).getSpans(0, mrp.length(), StrikethroughSpan.class).length);
        // Selling price 149.00 against MRP 199 gives (199 - 149) / 199 ≈ 25.1%, shown as "25%".
        assertEquals("25%\n off", text(page, R.id.percentagedisctxtdet));
        // The pattern allows any whitespace after the "Description" heading and at the end. The
        // unescaped dot matches any character.
        assertTrue(text(page, R.id.txt_product_d_discription).matches("Description\\s+Plump, sweet blueberries picked this week.\\s*"));
        assertTrue(text(page, R.id.txt_product_washcare).contains("Rinse just before eating."));
        assertEquals("125 g", text(page, R.id.size));

        RecyclerView related = page.findViewById(R.id.recyclerview_product_d_similar);
        // Three related rows are expected. Their on-screen order is not pinned, so the names are
        // sorted before the compare.
        idleUntil(() -> related.getChildCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < related.getChildCount(); i++) {
            names.add(((TextView) related.getChildAt(i).findViewById(R.id.related_product_name)).getText().toString());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("Blackberries", "Oranges", "Strawberries"), names);

        page.findViewById(R.id.img_product_d_share).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(server.baseUrl() + "product?id=1", share.getStringExtra(Intent.EXTRA_TEXT));

        // BrowseJobTest.click taps the view showing "Oranges", which opens a new
        // ProductDetailsScreen for product 3.
        click(page, "Oranges");
        ProductDetailsScreen oranges = loaded(next(page, ProductDetailsScreen.class));
        assertEquals("Oranges", text(oranges, R.id.txt_product_d_name));
        assertEquals("₹ 80.00", text(oranges, R.id.txt_product_d_price));
        // Its Add to Cart saves the price, brand, size and unit the page loaded (the related row sends them empty).
        oranges.findViewById(R.id.txt_product_d_add_to_cart).performClick();
        CartProduct line = new Select().from(CartProduct.class).where("product_id=?", "3").executeSingle();
        assertEquals(Arrays.asList("80.00", "Green Valley", "1", "kg", "1"), Arrays.asList(line.getProduct_price(),
                line.getProduct_brand(), line.getProduct_size(), line.getProduct_unit_name(), line.getProduct_qty()));
    }

    @Test
    public void eachPagerImageOpensFullScreen() {
        ProductDetailsScreen page = openFromSearch("blueberries");
        ViewPager pager = page.findViewById(R.id.viewpager_product_details);
        // Two pages, one for each file name checked in the loop below.
        assertEquals(2, pager.getAdapter().getCount());
        // The shimmer around the pager, never started, leaves the images at full strength (its base alpha).
        Object shimmer = field(ShimmerDrawable.class, field(ShimmerFrameLayout.class, page.findViewById(R.id.productdetailshimmer), "mShimmerDrawable"), "mShimmer");
        // Alpha 255 means fully opaque.
        assertEquals(255, Color.alpha((int) field(Shimmer.class, shimmer, "baseColor")));
        String[] files = {"product_blue.png", "product_purple.png"};
        // Each pass waits for image i to be drawn, clicks it, and checks the viewer and the URL
        // that was set for it.
        for (int i = 0; i < files.length; i++) {
            View image = pageImage(page, i);
            idleUntil(() -> ((ImageView) image).getDrawable() != null);
            image.performClick();
            ImageViewActivity full = next(page, ImageViewActivity.class);
            // The viewer's URL is read from the static GlobalData.selected_image_url, which the
            // click is expected to set.
            assertEquals(server.baseUrl() + "images/" + files[i], GlobalData.selected_image_url);
            ImageView zoomable = full.findViewById(R.id.image);
            idleUntil(() -> zoomable.getDrawable() != null);
            // The progress bar being GONE after the drawable is set shows the full-size image
            // finished loading.
            assertEquals(View.GONE, full.findViewById(R.id.progressBar).getVisibility());
        }
    }

    @Test
    public void priceAtMrpShowsNeitherStruckMrpNorDiscount() {
        // Only id and name are passed, so the prices come from the server reply for product 10.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsScreen.class);
        intent.putExtra("product_id", "10");
        intent.putExtra("product_name", "Radish");
        ProductDetailsScreen page = loaded(Robolectric.buildActivity(ProductDetailsScreen.class, intent).setup().get());
        assertEquals("₹ 30.00", text(page, R.id.txt_product_d_price));
        // When the price equals the MRP, both the MRP view and the discount view stay as empty
        // strings.
        assertEquals("", text(page, R.id.mrptxt_product_d_price));
        assertEquals("", text(page, R.id.percentagedisctxtdet));
    }
}
