/*
 * Lets the user type a query or tap a previous or suggested one, then opens ProductsSearchScreen
 * with that text in the "search_key" extra. Past queries live in default shared preferences under
 * "ps1" (newest) to "ps5" (oldest). performSearch updates these slots before each launch, and
 * onCreate reads them to build the previous-search list.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SearchScreen extends AppCompatActivity {
    private EditText search;
    private ListView listPreviousSearch, listRecommendedSearch;
    /**
     * Filled from the launching intent's extras in onCreate.
     */
    private String search_key, cat_id, sub_cat_id, sub_category_name, parent_category_name, sub_cat_list, special_flag;
    ArrayList<String> arrayListPrevious = new ArrayList<>();
    ArrayList<String> arrayListRecommended = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_screen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The launching intent must carry extras, or the getString calls below throw.
        Bundle bundle = getIntent().getExtras();
        cat_id = bundle.getString("cat_id");
        sub_cat_id = bundle.getString("sub_cat_id");
        sub_category_name = bundle.getString("sub_category_name");
        parent_category_name = bundle.getString("parent_category_name");
        sub_cat_list = bundle.getString("sub_cat_list");
        special_flag = bundle.getString("special_flag");
        search = (EditText) findViewById(R.id.search);
        search.requestFocus();
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action is handled. Blank input is still consumed
                // (returns true) but starts no search, and the text is passed on untrimmed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!search.getText().toString().trim().isEmpty()) {
                        performSearch(search.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
        listPreviousSearch = (ListView) findViewById(R.id.listview_search_previous);
        listRecommendedSearch = (ListView) findViewById(R.id.listview_search_recommended);

        // Adding previous searches
        if (!getValueFromSharedPreferences("ps1").isEmpty())
            arrayListPrevious.add(getValueFromSharedPreferences("ps1"));
        // Like ps1, each slot is listed only when non-empty, so the list keeps newest-first order
        // with empty slots left out.
        if (!getValueFromSharedPreferences("ps2").isEmpty())
            arrayListPrevious.add(getValueFromSharedPreferences("ps2"));
        if (!getValueFromSharedPreferences("ps3").isEmpty())
            arrayListPrevious.add(getValueFromSharedPreferences("ps3"));
        if (!getValueFromSharedPreferences("ps4").isEmpty())
            arrayListPrevious.add(getValueFromSharedPreferences("ps4"));
        if (!getValueFromSharedPreferences("ps5").isEmpty())
            arrayListPrevious.add(getValueFromSharedPreferences("ps5"));

        // Fixed suggestions, the same on every visit.
        arrayListRecommended.add("Ethnic Wear");
        arrayListRecommended.add("Summer Clothes");
        arrayListRecommended.add("Party Wear");


        ArrayAdapter<String> adapter_previous = new ArrayAdapter<>(this, R.layout.textview_previous_search, arrayListPrevious);
        ArrayAdapter<String> adapter_recommended = new ArrayAdapter<>(this, R.layout.textview_previous_search, arrayListRecommended);
        listPreviousSearch.setAdapter(adapter_previous);
        listRecommendedSearch.setAdapter(adapter_recommended);
        // Called after the adapters are set, because the helper returns early when a list has no
        // adapter.
        setListViewHeightBasedOnChildren(listPreviousSearch);
        setListViewHeightBasedOnChildren(listRecommendedSearch);

        listPreviousSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row layout's root is treated as a TextView, and its text becomes the query.
                TextView row = (TextView) view;
                performSearch(row.getText().toString());
            }
        });

        listRecommendedSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView row = (TextView) view;
                performSearch(row.getText().toString());
            }
        });
    }


    public void onCloseClick(View view) {
        finish();
    }


    /**
     * Sets the list's height to the sum of its measured rows plus dividers. For example, three
     * rows of 48 px with 1 px dividers give 48 * 3 + 1 * 2 = 146 px, and no rows give 0 px. Does
     * nothing when no adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the convertView, so an adapter that recycles
            // views measures every row with one view.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers are counted one fewer than the rows, and never below zero.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


    /**
     * Moves the query to ps1 and then opens the results screen. A new query pushes ps1 to ps4 down
     * one slot and drops the old ps5. A query already in a slot (ignoring case) swaps places with
     * ps1 instead: with ps1=A, ps2=B and ps3=C, searching "C" leaves ps1=C, ps2=B, ps3=A.
     */
    private void performSearch(String query) {
        boolean toAdd = true;
        String toRemove = "";
        // If several slots match, the last matching slot checked wins.
        if (query.equalsIgnoreCase(getValueFromSharedPreferences("ps1"))) {
            toAdd = false;
            toRemove = "ps1";
        }
        if (query.equalsIgnoreCase(getValueFromSharedPreferences("ps2"))) {
            toAdd = false;
            toRemove = "ps2";
        }
        if (query.equalsIgnoreCase(getValueFromSharedPreferences("ps3"))) {
            toAdd = false;
            toRemove = "ps3";
        }
        if (query.equalsIgnoreCase(getValueFromSharedPreferences("ps4"))) {
            toAdd = false;
            toRemove = "ps4";
        }
        if (query.equalsIgnoreCase(getValueFromSharedPreferences("ps5"))) {
            toAdd = false;
            toRemove = "ps5";
        }

        if (toAdd) {
            saveValueInSharedPreferences("ps5", getValueFromSharedPreferences("ps4"));
            saveValueInSharedPreferences("ps4", getValueFromSharedPreferences("ps3"));
            saveValueInSharedPreferences("ps3", getValueFromSharedPreferences("ps2"));
            saveValueInSharedPreferences("ps2", getValueFromSharedPreferences("ps1"));
            saveValueInSharedPreferences("ps1", query);
        } else {
            // When the match is ps1 itself, the last write puts the old text back, so ps1 keeps
            // its stored casing.
            String temp = getValueFromSharedPreferences("ps1");
            saveValueInSharedPreferences("ps1", query);
            saveValueInSharedPreferences(toRemove, temp);
        }

        Intent intent = new Intent(SearchScreen.this, ProductsSearchScreen.class);
        intent.putExtra("search_key", query);
        startActivity(intent);
    }


    // Save value in shared preferences
    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the next read in performSearch sees the value just
        // saved.
        editor.commit();
    }


    // Get value from shared preferences
    private String getValueFromSharedPreferences(String key) {
        // An unsaved slot reads as "", which onCreate treats as empty.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
    }
}
