// Stand-in for the Google Places API for Android (not served here): a search field (framework
// Fragment) where the user types a place; on the keyboard's search action or the Search button the
// typed text becomes a Place (name and address) at the camera target of the screen's map, or at
// (0,0) when the screen has no map.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocompleteFragment extends Fragment {

    private PlaceSelectionListener listener;
    private EditText input;

    public PlaceAutocompleteFragment() {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);

        input = new EditText(inflater.getContext());
        input.setHint("Search");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        layout.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button button = new Button(inflater.getContext());
        button.setText("Search");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private void search() {
        final String text = input.getText().toString().trim();
        // Blank text or no listener does nothing, and onError is never called, whereas the Places
        // API reports failures through onError.
        if (text.isEmpty() || listener == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity instanceof FragmentActivity) {
            for (androidx.fragment.app.Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SupportMapFragment) {
                    ((SupportMapFragment) fragment).getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // Name and address are both the typed text and the position is the
                            // map's camera target, where the Places API returns the chosen place's
                            // own details.
                            listener.onPlaceSelected(new Place(text, text, googleMap.getCameraPosition().target));
                        }
                    });
                    return;
                }
            }
        }
        listener.onPlaceSelected(new Place(text, text, new LatLng(0, 0)));
    }
}
