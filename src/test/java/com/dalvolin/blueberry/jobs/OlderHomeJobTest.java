/*
 * Tests the older launch path. LocationChooserActivity, started from its launcher entry with a
 * faked GPS location and a Google map, leads by long press to HomeActivity. The home's city and
 * block spinners, category list and tabs are then checked against the test server. launch and
 * longPress are package-visible helpers that chain these steps, and categories and firstCategory
 * read the list from CategoryListingFragment. Further tests cover stored categories with the
 * server stopped, paging of the orders tab after a failed request, and the drawer's share, about,
 * account and enquiry entries.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleFor;
import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvolin.blueberry.EnquiryActivity;
import com.dalvolin.blueberry.HomeActivity;
import com.dalvolin.blueberry.LocationChooserActivity;
import com.dalvolin.blueberry.LoginScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.fragments.CategoryListingFragment;
import com.dalvolin.blueberry.fragments.MyOrdersFragment;
import com.dalvolin.blueberry.fragments.NotificationsFragment;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 18: the older home from its own launcher entry: map, place search, long-press location, then HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class OlderHomeJobTest extends WithServer {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the list of whichever CategoryListingFragment the activity holds, or fails with an
     * AssertionError if there is none.
     */
    private static RecyclerView categories(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryListingFragment) {
                return f.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("no CategoryListingFragment");
    }

    private static String firstCategory(RecyclerView list) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Position 0 has no holder until the list lays out its first row, so "" is returned
        // instead. Poll predicates can then compare without a null check.
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.category_name)).getText().toString();
    }

    /** The older home's launcher entry on a device in New Delhi (seed city 3), once its map is ready. */
    static LocationChooserActivity launch(GoogleMap[] map) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Lists the package's launcher activities and looks for the one named
        // LocationChooserActivity. The test fails if it is not declared as a launcher entry.
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        ResolveInfo entry = null;
        for (ResolveInfo r : entries) {
            if (r.activityInfo.name.equals(LocationChooserActivity.class.getName())) {
                entry = r;
            }
        }
        assertTrue("no launcher entry for LocationChooserActivity", entry != null);

        // The device is in New Delhi (seed city 3).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Latitude 28.62 and longitude 77.21 become GPS's last known location; the camera check
        // below expects the map centred on this latitude.
        here.setLatitude(28.62);
        here.setLongitude(77.21);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The same launcher intent, now aimed at the found entry, starts the activity as the
        // launcher would.
        LocationChooserActivity chooser = Robolectric.buildActivity(LocationChooserActivity.class,
                launcher.setClassName(app, entry.activityInfo.name)).setup().get();
        ((SupportMapFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync reports through a callback. The one-element array lets the lambda hand the
        // map back, and the test waits until it is set.
        idleUntil(() -> map[0] != null);
        return chooser;
    }

    /** A long press on the map: the place is looked up and saved, and HomeActivity opens. */
    static HomeActivity longPress(LocationChooserActivity chooser) {
        // The long press goes to the map fragment's view. The poll waits until some activity is
        // started, and next then requires it to be HomeActivity.
        chooser.getSupportFragmentManager().findFragmentById(R.id.map).getView().performLongClick();
        idleUntil(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        return next(chooser, HomeActivity.class);
    }

    @Test
    public void launcherMapLongPressOpensHomeWithCitiesBlocksCategoriesAndTabs() {
        GoogleMap[] map = new GoogleMap[1];
        LocationChooserActivity chooser = launch(map);
        // The camera must be centred on the faked latitude, within 1e-9.
        assertEquals(28.62, map[0].getCameraPosition().target.latitude, 1e-9);

        // Pan and zoom in, then search a place: the map goes to it at zoom 15.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.63, 77.22), 17));
        // The place search is found through getFragmentManager, not the support manager. Its child
        // 0 takes the query text and child 1 is clicked to submit it.
        ViewGroup search = (ViewGroup) chooser.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView();
        ((EditText) search.getChildAt(0)).setText("Connaught Place");
        search.getChildAt(1).performClick();
        // The camera was set to zoom 17, so reaching 15 shows that the search moved it.
        idleUntil(() -> map[0].getCameraPosition().zoom == 15);

        chooser.findViewById(R.id.switch_map_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
        assertEquals("Satellite View On.", ShadowToast.getTextOfLatestToast());

        HomeActivity home = longPress(chooser);
        assertEquals("New Delhi", prefs.getString("city", ""));
        assertEquals("Connaught Place", prefs.getString("area", ""));
        assertEquals("Delhi", prefs.getString("state", ""));
        assertEquals("customer", GlobalMethods.getResponse("instance"));

        // Cities from the server fill the spinner; the first city and block are taken and the categories load.
        Spinner city = home.findViewById(R.id.city), block = home.findViewById(R.id.blocks);
        RecyclerView list = categories(home);
        // One poll waits for several results that load in turn: 3 cities, area id 11 saved for the
        // first block, and 3 categories. Gurugram is then the saved city.
        idleUntil(() -> city.getCount() == 3 && "11".equals(prefs.getString("area_id", "")) && list.getAdapter().getItemCount() == 3);
        assertEquals("Gurugram", prefs.getString("city_name", ""));
        assertEquals("Fruits", firstCategory(list));

        // The user picks New Delhi and its second block: saved, and the categories are fetched for it.
        city.setSelection(2);
        // Picking index 2, New Delhi, refills the blocks with 2 entries, Connaught Place first;
        // index 1 is then Karol Bagh.
        idleUntil(() -> block.getCount() == 2 && "Connaught Place".equals(block.getItemAtPosition(0)));
        block.setSelection(1);
        // Waits for area id 32 and for a cached response for fetch-category/3/32, that is city id
        // 3 and area id 32. This shows the categories were requested for the new choice.
        idleUntil(() -> "32".equals(prefs.getString("area_id", "")) && list.getAdapter().getItemCount() == 3
                && GlobalMethods.getResponse(Constants.API_DOMAIN + "fetch-category/3/32") != null);
        assertEquals("3", prefs.getString("city_id", ""));
        assertEquals("Karol Bagh", prefs.getString("area_name", ""));

        // The button reverses the category order.
        HomeActivity.fab.performClick();
        // After reversing, Dairy, previously the last of the three, must come first.
        idleUntil(() -> "Dairy".equals(firstCategory(list)));

        TabLayout tabs = home.findViewById(R.id.tabs);
        ViewPager pager = home.findViewById(R.id.viewpager);
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(1).select();
        // getItem at the current page checks which fragment class the selected tab shows.
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof MyOrdersFragment);
        tabs.getTabAt(2).select();
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof NotificationsFragment);
    }

    @Test
    public void homeOpenedOfflineShowsItsStoredCategoriesOnce() {
        // The first, online run stores the categories; the test waits for all 3.
        RecyclerView first = categories(longPress(launch(new GoogleMap[1])));
        idleUntil(() -> first.getAdapter().getItemCount() == 3);
        // Opened again with the network down, the home shows the stored categories.
        server.stop();
        // A new HomeActivity then loads with the server stopped.
        RecyclerView list = categories(Robolectric.buildActivity(HomeActivity.class).setup().get());
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // One more second lets any later fill run; exactly 3 rows means the stored list was added
        // only once.
        idleFor(1000);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void ordersTabLoadsTheNextPageOnceTheNetworkIsBack() throws Exception {
        new Customer("1", "Mr", "Arun", "Kumar", "arun@example.com", "9876543210").save();
        for (int i = 0; i < 7; i++) {
            // Seven orders are placed, but the first page holds 6, so the seventh needs a second
            // page.
            OrdersJobTest.placeOrder();
        }
        HomeActivity home = longPress(launch(new GoogleMap[1]));
        RecyclerView list = OrderTrackingJobTest.ordersTab(home);
        idleUntil(() -> list.getAdapter().getItemCount() == 6);
        // Scrolling down with the network down fails; once it is back, scrolling brings the seventh order.
        String api = Constants.API_DOMAIN;
        // Port 1 on the local host makes the page request fail. The saved domain is restored
        // before scrolling again.
        Constants.API_DOMAIN = "http://127.0.0.1:1/sapi/";
        list.scrollBy(0, 100);
        idleFor(1000);
        Constants.API_DOMAIN = api;
        // Scrolling up and then down again triggers the page load anew.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100);
        idleUntil(() -> list.getAdapter().getItemCount() == 7);
    }

    @Test
    public void drawerSharesShowsAboutAndOpensAccountAndEnquiry() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The drawer button, the app icon, is not in the bar's colour.
        assertNotEquals(((ColorDrawable) toolbar.getBackground()).getColor(),
                ((GradientDrawable) toolbar.getNavigationIcon()).getColor().getDefaultColor());
        // The navigation button is reached as an ImageButton child of the toolbar, so each such
        // child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // computeScroll steps the drawer's settling on each poll until it reports open.
        idleUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        NavigationView nav = home.findViewById(R.id.nav_view);

        // Share starts a chooser that wraps an ACTION_SEND intent whose text contains the package
        // name.
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(home.getPackageName()));

        nav.getMenu().performIdentifierAction(R.id.help, 0);
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog's text must contain the API domain.
        assertTrue(about.getContentView().getText().toString().contains(Constants.API_DOMAIN));

        nav.getMenu().performIdentifierAction(R.id.nav_account, 0);
        Intent account = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), account.getComponent().getClassName());
        // Account starts LoginScreen with "from" set to "home".
        assertEquals("home", account.getStringExtra("from"));

        nav.getMenu().performIdentifierAction(R.id.enquiry, 0);
        next(home, EnquiryActivity.class);
        // After Enquiry starts, the drawer must close; the poll again steps its settling.
        idleUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
    }
}
