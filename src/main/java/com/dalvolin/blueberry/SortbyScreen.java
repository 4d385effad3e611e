package com.dalvolin.blueberry;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvolin.blueberry.utilities.GlobalMethods;

/**
 * Sort choice for ProductsScreen and ProductsSearchScreen. The chosen option's tag ("1".."5") is
 * stored as "sort_flag"; result code 100 tells the caller to apply it.
 */
public class SortbyScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sortby_screen);
        setTitle("Sort by");

        RadioGroup sort_group = (RadioGroup) findViewById(R.id.sort_group);
        RadioButton selected = (RadioButton) sort_group.findViewWithTag(GlobalMethods.getFromSharedPreferences(this, "sort_flag"));
        if (selected != null) {
            selected.setChecked(true);
        }
    }

    public void onSortClick(View view) {
        GlobalMethods.saveValueInSharedPreferences(SortbyScreen.this, "sort_flag", (String) view.getTag());
        setResult(100);
        finish();
    }
}
