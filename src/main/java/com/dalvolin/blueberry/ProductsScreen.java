/*
 * Shows a product catalogue as swipeable tabs, one ProductsListFragment per category or per
 * sub-category, built from the intent extras and a cached category JSON read through
 * GlobalMethods.getResponse. onCreate reads the extras and binds the views, then setUpViewpager
 * chooses the tab layout: the name "All Products" gives an all-products tab plus one tab per
 * category, and any other name gives one tab per entry of the sub_cat_list JSON. A dropdown built
 * by showNewPopup starts this same activity for another category and finishes the current one. A
 * result from the sort screen writes sort_by and sort_pattern to the default shared preferences
 * and recreates the activity so the pages are built again, and onResume refreshes the cart badge
 * from stored CartProduct rows.
 */
package com.dalvolin.blueberry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.dalvolin.blueberry.adapters.ViewPagerItemAdapter;
import com.dalvolin.blueberry.fragments.ProductsListFragment;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.CategoryItems;
import com.dalvolin.blueberry.utilities.BadgeDrawable;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductsScreen extends AppCompatActivity {
    /**
     * Static, so one value is shared by every instance; setCartCount overwrites it with the
     * current cart row count on each resume.
     */
    public static int badgeCounter = 0;
    private ListView listView;
    /**
     * All seven strings come from the launching intent's extras. onCreate calls isEmpty on
     * search_key, so every launcher must pass it, with an empty string meaning no search.
     */
    private String cat_id,sub_cat_id,sub_category_name,parent_category_name,search_key,sub_cat_list,special_flag;
    private TextView category_name;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView imgHomeCart;
    /**
     * Layer list behind the cart icon; setBadgeCount replaces its ic_badge layer to show the
     * count.
     */
    private LayerDrawable layerDrawable;
    /**
     * fabView keeps the view clicked in onFilterClick so that onActivityResult can show and
     * animate it again.
     */
    private View categoryDropdown,viewCategoryShadow,fabView;
    private String sort_pattern;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products_screen);
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(Color.WHITE);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        imgHomeCart=findViewById(R.id.img_products_cart);
        // The cast requires the cart image's drawable to be a layer list; setCartCount later edits
        // this same object in place.
        layerDrawable= (LayerDrawable)imgHomeCart.getDrawable();
        categoryDropdown=findViewById(R.id.view_products_category_main);
        listView = findViewById(R.id.listview_products_category);
        viewCategoryShadow=findViewById(R.id.view_products_category_shadow);

        // getExtras must not be null here, and every intent this file sends to ProductsScreen
        // carries extras.
        Bundle bundle = getIntent().getExtras();
        cat_id = bundle.getString("cat_id");
        sub_cat_id=bundle.getString("sub_cat_id");
        sub_category_name=bundle.getString("sub_category_name");
        parent_category_name=bundle.getString("parent_category_name");
        search_key=bundle.getString("search_key");
        sub_cat_list=bundle.getString("sub_cat_list");
        special_flag=bundle.getString("special_flag");
        sort_pattern = GlobalMethods.getFromSharedPreferences(ProductsScreen.this,"sort_pattern");
        if(!search_key.isEmpty()){
            GlobalMethods.showToast(ProductsScreen.this, "Searching for "+search_key+" in "+sub_category_name+" "+parent_category_name);
        }
        // initV must run before setUpViewpager and the setText below, because both use views that
        // initV looks up.
        initV();
        setUpViewpager(); //structure of selected screen.
        category_name.setText(parent_category_name);
    }

    

    public void initV(){
        tabLayout = findViewById(R.id.tablayout_products);
        viewPager = findViewById(R.id.viewpager_products);
        category_name = findViewById(R.id.category_name);
        // Keeps up to ten pages on each side of the current one alive, so moving between nearby
        // tabs does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(10);
    }

    /**
     * Any parse failure lands in the outer catch, which leaves the pager without an adapter and
     * the tab bar without tabs.
     */
    public void setUpViewpager(){
        ViewPagerItemAdapter adapter = new ViewPagerItemAdapter(getSupportFragmentManager());
        try {
            // The comparison ignores case. The first tab gets empty cat_id and sub_cat_id strings
            // in place of a category id.
            if(parent_category_name.equalsIgnoreCase("All Products")){
                ProductsListFragment firstFrag = new ProductsListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("cat_id", "");
                bundle.putString("sub_cat_id","");
                bundle.putString("search_key", search_key);
                bundle.putString("special_flag", special_flag);
                firstFrag.setArguments(bundle);

                // The cached list is a JSON object with one entry per category, each holding id,
                // name, sorting and sub_category.
                String response = GlobalMethods.getResponse("cat_list_object");
                JSONObject catObject = new JSONObject(response);
                // Re-keys the categories by their sorting string so the tab loop can fetch them in
                // order; two categories with the same sorting leave only the last one put.
                Map<String,JSONObject> map = new HashMap<>();
                for (int i = 0; i < catObject.names().length(); i++) {
                    map.put(catObject.optJSONObject(catObject.names().optString(i)).optString("sorting"),catObject.optJSONObject(catObject.names().optString(i)));
                }

                adapter.addFrag(firstFrag,"All Products");
                // Example: three categories with sorting 2, 1 and 3 give the tabs All Products,
                // then sorting 1, 2 and 3. A position with no category makes map.get return null,
                // the inner catch skips that tab, and the later tabs still follow.
                for (int i = 0; i < catObject.names().length(); i++) {
                    ProductsListFragment productsListFragment = new ProductsListFragment();
                    String catName="";
                    try {
                        // categories are keyed by their 1-based "sorting" position
                        JSONObject object = map.get(String.valueOf(i+1));
                        catName = object.optString("name");
                        Bundle sampleBundle = new Bundle();
                        sampleBundle.putString("cat_id", object.optString("id"));
                        sampleBundle.putString("sub_cat_id", "");
                        sampleBundle.putString("search_key", search_key);
                        sampleBundle.putString("special_flag", special_flag);
                        productsListFragment.setArguments(sampleBundle);
                        adapter.addFrag(productsListFragment, catName);
                    } catch (Exception e) {
                    }

                }
                viewPager.setAdapter(adapter);
                tabLayout.setupWithViewPager(viewPager);
            }else {
                // Each key is a sub-category id, passed as sub_cat_id, and each value is the tab
                // title. The "All <category>" entry built in showNewPopup has the empty key, so
                // its tab gets an empty sub_cat_id.
                JSONObject jsonObject = new JSONObject(sub_cat_list);
                for (int i = 0; i < jsonObject.names().length(); i++) {
                    ProductsListFragment productsListFragment = new ProductsListFragment();
                    Bundle sampleBundle = new Bundle();
                    sampleBundle.putString("cat_id", cat_id);
                    sampleBundle.putString("sub_cat_id", jsonObject.names().optString(i));
                    sampleBundle.putString("search_key", search_key);
                    sampleBundle.putString("special_flag", special_flag);
                    productsListFragment.setArguments(sampleBundle);
                    adapter.addFrag(productsListFragment, jsonObject.optString(jsonObject.names().optString(i)));
                }
                viewPager.setAdapter(adapter);
                tabLayout.setupWithViewPager(viewPager);
                // Selects the tab whose title equals sub_category_name, ignoring case; with no
                // match the first tab stays selected.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    if (tabLayout.getTabAt(i).getText().toString().equalsIgnoreCase(sub_category_name)) {
                        tabLayout.getTabAt(i).select();
                        break;
                    }
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * Forwards this screen's category extras to SearchScreen, with the search key cleared.
     */
    public void onSearchClick(View view) {
        Intent intent = new Intent(ProductsScreen.this, SearchScreen.class);
        intent.putExtra("cat_id", cat_id);
        intent.putExtra("parent_category_name",parent_category_name);
        intent.putExtra("sub_category_name",sub_category_name);
        intent.putExtra("sub_cat_id",sub_cat_id);
        intent.putExtra("sub_cat_list",sub_cat_list);
        intent.putExtra("search_key", "");
        intent.putExtra("special_flag", special_flag);

        startActivity(intent);
    }


    public void onBackPress(View view) {
        finish();
    }

    /**
     * Any exception from showNewPopup is printed and shown as a short toast of its message.
     */
    public void showPopup(View view) {
        try {
            showNewPopup(view);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ProductsScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onCartClick(View view) {
        startActivity(new Intent(ProductsScreen.this, CartScreen.class));
    }

    /**
     * Starts the sort screen with request code 1 and no transition animation. The clicked button
     * then scales down and is set to GONE when the animation ends, and onActivityResult shows it
     * again with the reverse animation.
     */
    public void onFilterClick(View v){
        Intent i = new Intent(ProductsScreen.this,SortbyScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i,1);
        this.fabView=v;
        final Animation animScaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        this.fabView.startAnimation(animScaleDown);
        animScaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fabView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // for result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data){
        super.onActivityResult(requestCode, resultCode, Data);
        // Runs for every result. It uses fabView, which only onFilterClick sets, so that method
        // must have launched the activity that is returning.
        fabView.setVisibility(View.VISIBLE);
        final Animation animScaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        fabView.startAnimation(animScaleUp);
        // Result code 100 marks a chosen sort option, read from sort_flag. Example: "4" stores
        // sort_by price and sort_pattern desc, then recreate builds the activity and its pages
        // again with those values. Any other value changes nothing.
        if(resultCode==100){
            try {
                String sortVal = getValueFromSharedPreferences("sort_flag");
                switch(sortVal){
                    case "1":
                        saveValueInSharedPreferences("sort_by","brand");
                        saveValueInSharedPreferences("sort_pattern","asc");
                        recreate();
                        break;

                    case "2":
                        saveValueInSharedPreferences("sort_by","brand");
                        saveValueInSharedPreferences("sort_pattern","desc");
                        recreate();
                        break;

                    case "3":
                        saveValueInSharedPreferences("sort_by","price");
                        saveValueInSharedPreferences("sort_pattern","asc");
                        recreate();
                        break;

                    case "4":
                        saveValueInSharedPreferences("sort_by","price");
                        saveValueInSharedPreferences("sort_pattern","desc");
                        recreate();
                        break;

                    case "5":
                        saveValueInSharedPreferences("sort_by","brand");
                        saveValueInSharedPreferences("sort_pattern","asc");
                        recreate();
                        break;
                }
            } catch (Throwable e) {

            }
        }
    }

    /**
     * A missing key yields an empty string, which matches no case in onActivityResult.
     */
    private String getValueFromSharedPreferences(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ProductsScreen.this);
        String value = sharedPreferences.getString(key,"");
        return value;
    }

    private void saveValueInSharedPreferences(String key,String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ProductsScreen.this);
        SharedPreferences.Editor Ed=sp.edit();
        Ed.putString(key,value);
        // commit writes synchronously, so both values are stored before recreate runs.
        Ed.commit();

    }
    @Override
    protected void onResume() {
        super.onResume();
        setCartCount();
    }

    public void setCartCount(){
        try{

            // Counts only the cart rows whose instance column equals the cached instance value; if
            // the query throws, the badge keeps its previous count.
            List<CartProduct> cartProductList = new Select().from(CartProduct.class).where("instance=?", GlobalMethods.getResponse("instance")).execute();
            badgeCounter = cartProductList.size();
            setBadgeCount(this,layerDrawable,String.valueOf(badgeCounter));

        }catch (Exception e){}
    }

    /**
     * Static and driven only by its arguments. It reuses the BadgeDrawable already in the ic_badge
     * layer if there is one, and otherwise creates a new one.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {

        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        // mutate gives this icon its own drawable state, so changing the layer does not reach
        // other views that share the same resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }


    /**
     * Rebuilds the category list and click handler on each call, then toggles the dropdown. An
     * open dropdown slides up and is hidden when the shadow has faded, and a closed one is made
     * visible and slides down.
     */
    public void showNewPopup(View v){
        try{
            String json = GlobalMethods.getResponse("cat_list_object");

            final ArrayList<String> categories = new ArrayList<>();
            final Map<String, String> categoriesMap = new HashMap<>();
            final Map<String, String> subCategoriesMap = new HashMap<>();

            String temp = "-1";
            try {
                JSONObject object = new JSONObject(json);
                // fill with placeholders so titles can be placed at their sorting position
                for(int i = 0; i < object.names().length(); i++){
                    categories.add(temp);
                }

                for(int i = 0; i < object.names().length(); i++){
                    JSONObject tempObj = object.optJSONObject(object.names().optString(i));
                    CategoryItems categoryItems = new CategoryItems();
                    categoryItems.setTitle(tempObj.optString("name"));
                    categoryItems.setId(tempObj.optString("id"));
                    JSONObject subCategory = tempObj.optJSONObject("sub_category");

                    // stringJson takes the "All <title>" entry before the loop. A category whose
                    // sub_category is missing or empty keeps just that entry, so setUpViewpager
                    // still builds its one tab.
                    String stringJson = "{}";
                    try{
                        JSONObject subCatJsonObj = new JSONObject();
                        subCatJsonObj.put("", "All " + categoryItems.getTitle());
                        stringJson = subCatJsonObj.toString();
                        for(int j = 0; j < subCategory.names().length(); j++){
                            JSONObject subObject = subCategory.optJSONObject(subCategory.names().optString(j));
                            subCatJsonObj.put(subObject.optString("id"), subObject.optString("name"));
                            stringJson = subCatJsonObj.toString();
                        }
                    }catch (Exception e){}

                    // Each title replaces the placeholder at its 1-based "sorting" position, so
                    // the order does not depend on the order of the keys. A non-numeric sorting,
                    // or one outside 1 to the number of categories, throws, and the outer catch
                    // keeps whatever titles were placed so far.
                    categories.set(Integer.parseInt(tempObj.optString("sorting")) - 1, categoryItems.getTitle());
                    // Titles are the keys of both maps, so two categories with the same name keep
                    // only the later id and sub-category list.
                    categoriesMap.put(categoryItems.getTitle(), categoryItems.getId());
                    subCategoriesMap.put(categoryItems.getTitle(), stringJson);
                }

                // Placeholders remain only at sorting positions no category took. The size
                // shrinks by one on each removal, and the loop stops once i reaches it.
                for(int i = 0; i < categories.size(); i++){
                    categories.remove("-1");
                }

            }catch (Exception e){}

            // categories may hold only part of the list if parsing stopped early; the adapter
            // shows whatever entries are there.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ProductsScreen.this, R.layout.custom_list_view_text, categories);
            listView.setAdapter(arrayAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Starts a new ProductsScreen for the tapped title and finishes this one, so
                    // going back skips this screen. No special_flag is sent, so the new screen
                    // reads it as null.
                    String value = categories.get(position);
                    String catId = categoriesMap.get(value);
                    String subCatList = subCategoriesMap.get(value);
                    Intent intent = new Intent(ProductsScreen.this, ProductsScreen.class);
                    intent.putExtra("cat_id", catId);
                    intent.putExtra("parent_category_name",value);
                    intent.putExtra("sub_category_name","All Products");
                    intent.putExtra("sub_cat_id","");
                    intent.putExtra("sub_cat_list", subCatList);
                    intent.putExtra("search_key", "");

                    startActivity(intent);
                    finish();
                }
            });
            // isShown is true only when the view and all its ancestors are visible, so here it
            // serves as the open or closed state of the dropdown.
            if(categoryDropdown.isShown()){
                Animation slideUp = AnimationUtils.loadAnimation(this,R.anim.anim_category_up);
                Animation fadeOut = AnimationUtils.loadAnimation(this,R.anim.anim_category_shadow_fade_out);
                viewCategoryShadow.startAnimation(fadeOut);
                listView.startAnimation(slideUp);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding waits for the fade-out to end so the slide-up animation can still
                        // be seen.
                        categoryDropdown.setVisibility(View.GONE);
                        viewCategoryShadow.setVisibility(View.INVISIBLE);
                        listView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }else{
                Animation animation = AnimationUtils.loadAnimation(this,R.anim.anim_category_down);
                Animation fadeIn = AnimationUtils.loadAnimation(this,R.anim.anim_category_shadow_fade_in);
                categoryDropdown.setVisibility(View.VISIBLE);
                viewCategoryShadow.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                viewCategoryShadow.startAnimation(fadeIn);
                listView.startAnimation(animation);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    } // END OF SHOWPOPUP METHOD.


    /**
     * Compares two items by getSorting, returning 1 when o1's value compares greater and -1
     * otherwise, so equal values also give -1.
     */
    class NameComparator implements Comparator<CategoryItems> {

        @Override
        public int compare(CategoryItems o1, CategoryItems o2) {
            if(o1.getSorting().compareTo(o2.getSorting())>=1){
                return 1;
            }else {
                return -1;
            }
        }
    }


}
