/*
 * Address tests against a fresh server where customer 1, logged in before each test, starts with
 * one saved address. They add an address through the map pin and the state, city and area pickers.
 * They also edit, delete and swipe away listed addresses, check which address stays chosen after a
 * delete, and check the form's required fields. Child screens are built with TestBackend.next, and
 * giveResult hands their results back, because Robolectric passes a finished activity's result to
 * its caller only when the test does so. The server's address list, read through the API, is the
 * reference for what was saved.
 */
package com.dalvolin.blueberry.jobs;

import static com.dalvolin.blueberry.TestBackend.idleUntil;
import static com.dalvolin.blueberry.TestBackend.next;
import static com.dalvolin.blueberry.jobs.AccountJobTest.api;
import static com.dalvolin.blueberry.jobs.AccountJobTest.click;
import static com.dalvolin.blueberry.jobs.AccountJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.AddNewAddress;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.ManageAddress;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.SelectItemActivity;
import com.dalvolin.blueberry.SelectLocationActivity;
import com.dalvolin.blueberry.TestBackend;
import com.dalvolin.blueberry.WithServer;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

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

@RunWith(RobolectricTestRunner.class)
public class AddressesJobTest extends WithServer {

    @Before
    public void setUp() {
        AccountJobTest.logIn();
    }

    @Test
    public void addAnAddressWithMapPinAndStateCityAreaPickers() throws Exception {
        // with the location permission the map is set up (its geocoding waits for Robolectric's time-out)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeScreen home = AccountJobTest.homeOnProfile().get();
        home.findViewById(R.id.manage_address).performClick();
        // Built straight from the intent HomeScreen started, keeping the controller for the later
        // pause and resume.
        ActivityController<ManageAddress> manage = Robolectric.buildActivity(ManageAddress.class,
                shadowOf(home).getNextStartedActivity()).setup();
        RecyclerView list = manage.get().findViewById(R.id.recyclerview_manage_address);
        // The seed address is the only row at first.
        idleUntil(() -> list.getAdapter().getItemCount() == 1);

        manage.get().findViewById(R.id.view_checkout_address_addnew).performClick();
        AddNewAddress add = next(manage.get(), AddNewAddress.class);
        pinOnMap(add, 28.42, 77.1);

        // State comes before city and city before area, since the city picker refuses to open
        // before a state is chosen.
        pick(add, R.id.governate, "Haryana");
        pick(add, R.id.city, "Gurugram");
        pick(add, R.id.area, "Sector 56");
        type(add, R.id.address_name, "Office");
        type(add, R.id.street_address, "5 Golf Course Road");
        type(add, R.id.building, "Tower B");
        type(add, R.id.mobile, "9876543210");
        type(add, R.id.cityedit, "Gurugram");
        type(add, R.id.areaedit, "Sector 56");
        type(add, R.id.pincodeedit, "122011");
        click(add, "Save Address");
        idleUntil(() -> "Address Saved.".equals(ShadowToast.getTextOfLatestToast()));
        // Saving finishes the form.
        assertTrue(add.isFinishing());

        // Index 1 is the new address, after the seed one.
        JSONObject saved = addresses().getJSONObject(1);
        // The address field joins street and building with a space, then adds the picked area
        // after three spaces; latitude and longitude are the pinned point.
        assertEquals("Office|5 Golf Course Road Tower B   Sector 56|Gurugram|12|28.42|77.1", saved.getString("address_title")
                + "|" + saved.getString("address") + "|" + saved.getString("city") + "|" + saved.getString("area_id")
                + "|" + saved.getString("latitude") + "|" + saved.getString("longitude"));
        // Resuming ManageAddress reloads its list, which now has two rows.
        manage.pause().resume();
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void editAndDeleteAListedAddress() throws Exception {
        ManageAddress manage = Robolectric.buildActivity(ManageAddress.class).setup().get();
        RecyclerView list = manage.findViewById(R.id.recyclerview_manage_address);
        // getChildCount counts laid-out rows, so this also waits for layout.
        idleUntil(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.edit).performClick();
        AddNewAddress edit = next(manage, AddNewAddress.class);
        // Editing reuses AddNewAddress with a changed title.
        assertEquals("Update Address", AccountJobTest.text(edit, R.id.title));
        type(edit, R.id.street_address, "14 Park Street");
        type(edit, R.id.building, "Block C");
        type(edit, R.id.mobile, "9876543210");
        type(edit, R.id.cityedit, "Gurugram");
        type(edit, R.id.areaedit, "DLF Phase 1");
        click(edit, "Save Address");
        idleUntil(() -> "Address Updated.".equals(ShadowToast.getTextOfLatestToast()));
        // The typed areaedit text is not part of the address; with no area picked, the address
        // ends in the three separating spaces.
        assertEquals("14 Park Street Block C   ", addresses().getJSONObject(0).getString("address"));

        list.getChildAt(0).findViewById(R.id.img_cart_a_delete).performClick();
        // Both the adapter and the server must drop to zero.
        idleUntil(() -> list.getAdapter().getItemCount() == 0 && addresses().length() == 0);
    }

    @Test
    public void swipingAnAddressLeftDeletesIt() throws Exception {
        ManageAddress manage = Robolectric.buildActivity(ManageAddress.class).setup().get();
        RecyclerView list = manage.findViewById(R.id.recyclerview_manage_address);
        idleUntil(() -> list.getChildCount() == 1);

        // the user drags the row from its right edge across the list to the left
        View row = list.getChildAt(0);
        // All events share the down time t, and each move comes 10 ms after the one before.
        long t = SystemClock.uptimeMillis();
        // The drag starts 20 px inside the right edge, at the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getRight() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each of the ten moves shifts left by a tenth of the row width, for example 40 px for
            // a 400-px row, so the last move lands one full width left of the start.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 10f, y, 0));
        }
        // Releasing a full row width to the left completes the swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - row.getWidth(), y, 0));
        idleUntil(() -> list.getAdapter().getItemCount() == 0 && addresses().length() == 0);
    }

    @Test
    public void deletingAnAddressAboveTheChosenOneLetsTheNextOneBeChosen() throws Exception {
        // Added through the API, these follow the seed address in the list: row 0 is the seed, row
        // 1 Office and row 2 Parents.
        String office = addAddress("Office"), parents = addAddress("Parents");
        ManageAddress manage = Robolectric.buildActivity(ManageAddress.class).setup().get();
        RecyclerView list = manage.findViewById(R.id.recyclerview_manage_address);
        idleUntil(() -> list.getChildCount() == 3);
        list.getChildAt(1).findViewById(R.id.view_address_a_content).performClick();
        // Tapping a row's content stores its id as the delivery address.
        assertEquals(office, GlobalMethods.getFromSharedPreferences(manage, "delivery_address_id"));

        // Deletes the seed address, which sits above the chosen one.
        list.getChildAt(0).findViewById(R.id.img_cart_a_delete).performClick();
        idleUntil(() -> list.getChildCount() == 2 && addresses().length() == 2);
        // Parents has moved up to row 1, and tapping it must now store its id.
        list.getChildAt(1).findViewById(R.id.view_address_a_content).performClick();
        assertEquals(parents, GlobalMethods.getFromSharedPreferences(manage, "delivery_address_id"));
    }

    @Test
    public void withoutLocationPermissionTheAddressKeepsThePickedPointAndState() throws Exception {
        // No location permission is granted here, unlike in the first test.
        ManageAddress manage = Robolectric.buildActivity(ManageAddress.class).setup().get();
        manage.findViewById(R.id.view_checkout_address_addnew).performClick();
        AddNewAddress add = next(manage, AddNewAddress.class);
        pinOnMap(add, 28.61, 77.2);

        pick(add, R.id.governate, "Delhi");
        type(add, R.id.street_address, "9 Janpath");
        type(add, R.id.building, "Block A");
        type(add, R.id.mobile, "9876543210");
        click(add, "Save Address");
        idleUntil(() -> "Address Saved.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject saved = addresses().getJSONObject(1);
        // The picked state and the pinned point are saved even without the permission.
        assertEquals("Delhi|28.61|77.2", saved.getString("state") + "|" + saved.getString("latitude")
                + "|" + saved.getString("longitude"));
    }

    @Test
    public void formNeedsStreetBuildingMobileAndStateBeforeCity() {
        AddNewAddress add = Robolectric.buildActivity(AddNewAddress.class).setup().get();
        // the screen first asks for the location permission
        assertTrue(shadowOf(add).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        // Each save shows the error of the first empty field, in the order street, building,
        // mobile.
        click(add, "Save Address");
        assertEquals("This is required.", error(add, R.id.street_address));
        type(add, R.id.street_address, "5 Golf Course Road");
        click(add, "Save Address");
        assertEquals("This is required.", error(add, R.id.building));
        type(add, R.id.building, "Tower B");
        click(add, "Save Address");
        assertEquals("Mobile number required.", error(add, R.id.mobile));

        // Opening the city picker before a state is chosen only shows a toast.
        add.findViewById(R.id.city).performClick();
        assertEquals("Please select Governate", ShadowToast.getTextOfLatestToast());
        // The permission request was already taken by the check above, so this shows the city tap
        // started nothing.
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    /** Opens the picker of the field once its list has arrived, taps the item and hands the result back. */
    private static void pick(AddNewAddress add, int field, String item) {
        add.findViewById(field).performClick();
        // Waits until GlobalData.itemList holds the wanted item before taking the picker, so the
        // list has arrived.
        idleUntil(() -> GlobalData.itemList.contains(item));
        SelectItemActivity picker = next(add, SelectItemActivity.class);
        click(picker, item);
        giveResult(add, picker);
        // The caller shows the picked item in the field.
        assertEquals(item, AccountJobTest.text(add, field));
    }

    private static void giveResult(Activity caller, Activity finished) {
        // The result only counts once the child has finished itself.
        assertTrue(finished.isFinishing());
        // Delivers onActivityResult to the caller with the child's own intent, result code and
        // result data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** A saved address of customer 1 with this title, as the customer added it on another device; returns its id. */
    private static String addAddress(String title) throws Exception {
        // Returns the id the server assigns, read from data.success.address_id.
        return api("customer-address", "ADD_ADDRESS", new JSONObject().put("customer_id", "1").put("address_title", title)
                .put("address", "1 Mall Road")).getJSONObject("data").getJSONObject("success").getString("address_id");
    }

    /**
     * Checked exceptions become AssertionError so this can be called inside idleUntil's
     * BooleanSupplier.
     */
    private static JSONArray addresses() {
        try {
            return api("customer-address", "ADDRESS_LIST", new JSONObject().put("customer_id", "1"))
                    .getJSONObject("data").getJSONArray("success");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String error(Activity activity, int id) {
        // String.valueOf gives "null" when the field has no error.
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }

    /** Opens the map from the address form, drags the point under the centre marker and confirms it. */
    private static void pinOnMap(AddNewAddress add, double latitude, double longitude) {
        add.findViewById(R.id.map_layout).performClick();
        SelectLocationActivity pin = next(add, SelectLocationActivity.class);
        // Idles so the map fragment is attached and can be found by its id.
        shadowOf(Looper.getMainLooper()).idle();
        ((SupportMapFragment) pin.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Moving the camera to the point at zoom 16 puts it under the centre marker, which
                // is what "Use this location" confirms.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
            }
        });
        click(pin, "Use this location");
        // Hands the picked point back to the form.
        giveResult(add, pin);
    }
}
