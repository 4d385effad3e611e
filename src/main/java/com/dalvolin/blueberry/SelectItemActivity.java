/*
 * Shows the strings in GlobalData.itemList as a list under a "Select ..." heading built from the
 * "listFor" extra. The picked name is stored in shared preferences under "selected_item", and the
 * activity finishes with RESULT_OK.
 */
package com.dalvolin.blueberry;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.adapters.ItemAdapter;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;

public class SelectItemActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private String listFor;

    private TextView label;
    private ArrayList<String> itemList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // The intent must carry a "listFor" extra, or this line or the label code throws.
        listFor = getIntent().getExtras().getString("listFor");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        label = (TextView) findViewById(R.id.label);
        adapter = new ItemAdapter(itemList, SelectItemActivity.this);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        label.setText("Select "+listFor);
        // "Governate" is shown to the user as "State"; every other value is shown as given.
        if(listFor.equalsIgnoreCase("Governate"))
            label.setText("Select State");
        // Copied in after the adapter was built from this same list object.
        itemList.addAll(GlobalData.itemList);
    }

    public void onItemSelected(String name){
        // The choice goes back through the "selected_item" preference rather than the result
        // intent, so the caller reads it from there.
        GlobalMethods.saveValueInSharedPreferences(this,"selected_item",name);
        setResult(RESULT_OK);
        finish();
    }
    public void onBackClick(View view){
        finish();
    }
}
