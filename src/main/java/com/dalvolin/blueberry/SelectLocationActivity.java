/*
 * Lets the user pick a point by panning a map and hands that point back through shared
 * preferences. The map arrives asynchronously in onMapReady, which centers it on the "lat" and
 * "lng" extras and attaches a camera listener that keeps the latitude and longitude fields equal
 * to the camera target. onLocationSelected stores those fields under "selected_lat" and
 * "selected_lng" and finishes with RESULT_OK. moveToCurrent recenters on the point saved under
 * "my_latitude" and "my_longitude".
 */
package com.dalvolin.blueberry;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.dalvolin.blueberry.utilities.GlobalMethods;

public class SelectLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

	private GoogleMap mMap;
	/**
	 * Decimal strings of the chosen point; they stay null when the extras are missing and the
	 * camera has not moved yet.
	 */
	private String latitude, longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_location);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.WHITE);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		initialize();
	}

	/**
	 * Closes without calling setResult, so the caller gets the default RESULT_CANCELED;
	 * onBackClick behaves the same way.
	 */
	public void onCloseClick(View view) {
		onBackPressed();
	}

	private void initialize() {
		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// mMap stays null until onMapReady is called back, so moveToCurrent throws into its catch
		// before then.
		supportMapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.setTrafficEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		// The 15.5 zoom used for every camera move lies inside this 12 to 19 range.
		mMap.setMaxZoomPreference(19);
		mMap.setMinZoomPreference(12);

		// Missing extras or non-numeric text throw here and are swallowed, leaving the camera at
		// the map's default position.
		try {
			latitude = getIntent().getExtras().getString("lat");
			longitude = getIntent().getExtras().getString("lng");

			Double dlat = Double.parseDouble(latitude);
			Double dlng = Double.parseDouble(longitude);

			LatLng latLng = new LatLng(dlat, dlng);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5f));
		} catch (Exception e) {
		}

		// Only the my-location layer needs a location permission; the move listener is attached
		// either way.
		if (ActivityCompat.checkSelfPermission(SelectLocationActivity.this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(SelectLocationActivity.this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(false);
		}

		// keep the selected coordinates in sync with the map center
		mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				// The listener is attached after the first moveCamera, so the extras stay in the
				// fields until the user pans; after a drag they hold the final center.
				latitude = String.valueOf(mMap.getCameraPosition().target.latitude);
				longitude = String.valueOf(mMap.getCameraPosition().target.longitude);
			}
		});
	}

	/**
	 * Fields are saved as they stand, so confirming without panning returns the passed-in extras.
	 */
	public void onLocationSelected(View view) {
		GlobalMethods.saveValueInSharedPreferences(this, "selected_lat", latitude);
		GlobalMethods.saveValueInSharedPreferences(this, "selected_lng", longitude);
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void onBackClick(View view) {
		finish();
	}

	private void setLocationFromAddress(String address) {
		try {
			Geocoder geocoder = new Geocoder(this);
			// getFromLocationName runs synchronously and returns up to five matches; only the
			// first is used, and an empty list throws into the catch, leaving the camera where it
			// was.
			Address addrs = geocoder.getFromLocationName(address, 5).get(0);

			Double dlat = addrs.getLatitude();
			Double dlng = addrs.getLongitude();

			LatLng latLng = new LatLng(dlat, dlng);

			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5f));

		} catch (Exception e) {
		}
	}

	public void moveToCurrent(View view) {
		try {
			// These keys are written by ShoppingLocationChooserActivity from the GPS tracker; the
			// animation's move events then overwrite the fields with the camera center.
			latitude = GlobalMethods.getFromSharedPreferences(this, "my_latitude");
			longitude = GlobalMethods.getFromSharedPreferences(this, "my_longitude");

			Double dlat = Double.parseDouble(latitude);
			Double dlng = Double.parseDouble(longitude);

			LatLng latLng = new LatLng(dlat, dlng);

			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5f));
		} catch (Exception e) {

		}
	}
}
