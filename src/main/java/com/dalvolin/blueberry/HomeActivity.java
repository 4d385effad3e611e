/*
 * Home screen with three tabbed pages (categories, orders, notifications), a navigation drawer, a
 * cart badge in the toolbar, and a pair of city and area spinners. The city list comes from a
 * stored response for its URL or from a Volley GET. handleOutput fills the city lists, picking a
 * city makes changeBlocks parse that city's area_list, and picking an area makes setBlocks and
 * saveCityAndBlock write both choices to the default SharedPreferences and reload the category
 * page. onCreate has to build the pager before setupTabIcons and setNotificationCount, since both
 * read tabs 0 to 2.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.actionitembadge.library.utils.BadgeStyle;
import com.dalvolin.blueberry.fragments.CategoryListingFragment;
import com.dalvolin.blueberry.fragments.MyOrdersFragment;
import com.dalvolin.blueberry.fragments.NotificationsFragment;
import com.dalvolin.blueberry.models.Area;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.City;
import com.dalvolin.blueberry.models.Notification;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeActivity
    extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {
  private Fragment fragment = null;
  private Class fragmentClass = null;

  /**
   * Stays null until onCreateOptionsMenu runs; updateCartSize checks it so that an early onResume
   * call skips the badge.
   */
  private Menu main_menu;
  /**
   * Built once in onCreate and reused for every cart badge update.
   */
  private BadgeStyle badgeStyle;

  private DrawerLayout drawer;
  private TextView address, address_name;
  private ImageView overflow;

  private Toolbar toolbar;
  /**
   * Both selections are set by the spinner handlers and written together by saveCityAndBlock.
   */
  private Area selectedArea;
  private City selectedCity;

  private ViewPager viewPager;
  private TabLayout tabLayout;

  /**
   * Held so saveCityAndBlock can call loadData on the category page after the location changes.
   */
  private CategoryListingFragment categoryFragment;
  private NotificationsFragment notificationsFragment;
  private MyOrdersFragment myOrdersFragment;

  public static FloatingActionButton fab;
  private CardView cityFilterLayout;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    viewPager = (ViewPager) findViewById(R.id.viewpager);
    // With three pages and a limit of 3, every page stays alive while the user swipes between
    // them.
    viewPager.setOffscreenPageLimit(3);
    tabLayout = (TabLayout) findViewById(R.id.tabs);
    // The adapter must be set before setupWithViewPager so the tabs exist; setupTabIcons then
    // reads them by index.
    setupViewPager(viewPager);
    tabLayout.setupWithViewPager(viewPager);
    setupTabIcons();

    fab = (FloatingActionButton) findViewById(R.id.fab);

    cityFilterLayout = (CardView) findViewById(R.id.cityFilterLayout);

    city_spinner = (AppCompatSpinner) findViewById(R.id.city);
    // Each adapter wraps its live list (cities or areas), so changing the list and calling
    // notifyDataSetChanged refreshes the spinner.
    cities_adapter = new ArrayAdapter<>(HomeActivity.this, R.layout.spinner_item, cities);
    city_spinner.setAdapter(cities_adapter);
    area_spinner = (AppCompatSpinner) findViewById(R.id.blocks);
    area_adapter = new ArrayAdapter<>(HomeActivity.this, R.layout.spinner_item, areas);
    area_spinner.setAdapter(area_adapter);

    city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Empties the area spinner at once so the previous city's areas never show under the new
        // city.
        areas.clear();
        area_adapter.notifyDataSetChanged();
        // The displayed name is matched back to a City object by a case-insensitive name search in
        // changeBlocks.
        changeBlocks(city_spinner.getSelectedItem().toString());
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    area_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The area name is turned back into an Area object inside setBlocks.
        setBlocks(area_spinner.getSelectedItem().toString());
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {
        // The "none" marker makes setBlocks store an empty Area instead of searching.
        setBlocks("none");
      }
    });
    // Runs after both adapters and listeners exist, because handleOutput calls
    // cities_adapter.notifyDataSetChanged.
    loadCities(Constants.API_DOMAIN + "fetch-city-list");

    //Cart Badge
    badgeStyle = ActionItemBadge.BadgeStyles.BLUE.getStyle();
    // Moves the badge corner and tints it with the accent colour; every later update reuses this
    // style.
    badgeStyle.setCorner(-4);
    badgeStyle.setColor(getResources().getColor(R.color.colorAccent));

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    System.out.print("TOKEN: " + preferences.getString("device_token", "not_available"));

    drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string
        .navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    // The hamburger indicator is turned off and the app icon shown in its place, so the click
    // listener below has to open and close the drawer itself.
    toggle.setDrawerIndicatorEnabled(false);
    toggle.setHomeAsUpIndicator(ResourcesCompat.getDrawable(getResources(), R.drawable.app_icon, getTheme()));
    toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (drawer.isDrawerVisible(GravityCompat.START)) {
          drawer.closeDrawer(GravityCompat.START);
        } else {
          drawer.openDrawer(GravityCompat.START);
        }
      }
    });

    //Nav Header
    final View header = navigationView.inflateHeaderView(R.layout.nav_header_home);
    address = (TextView) header.findViewById(R.id.address);
    address_name = (TextView) header.findViewById(R.id.address_name);
    overflow = (ImageView) header.findViewById(R.id.overflow);
    try {
      // Shows the saved location in the drawer header, or "not_available" before any city and area
      // have been saved.
      String city = preferences.getString("city_name", "not_available");
      String block = preferences.getString("area_name", "not_available");
      address_name.setText(city);
      address.setText(block);
    } catch (Exception e) {
    }

    // The overflow icon opens the location popup built in showPopUpMenu.
    overflow.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        showPopUpMenu(view);
      }
    });

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the leftmost visible page, so the FAB shows only while page 0 is fully or
        // partly on the left during a swipe.
        if (position != 0) {
          fab.hide();
        } else {
          fab.show();
        }
      }

      // Uses the same rule once a page settles: the FAB is visible only on page 0, the category
      // page.
      @Override public void onPageSelected(int position) {
        if (position != 0) {
          fab.hide();
        } else {
          fab.show();
        }
      }

      @Override public void onPageScrollStateChanged(int state) {

      }
    });

    setNotificationCount();
  }

  /**
   * Queries the Notification rows whose read column is "no", then gives tabs 2, 0 and 1 each a
   * fresh ImageView custom view. Each view shows the same drawable that setupTabIcons set for that
   * position. getTabAt returns null if the pager holds fewer than three pages, so this depends on
   * setupViewPager.
   */
  private void setNotificationCount() {
    int count = new Select().from(Notification.class).where("read=?", "no").execute().size();

    TabLayout.Tab tab = tabLayout.getTabAt(2);
    ImageView tabIcon = new ImageView(this);
    // ViewGroup.LayoutParams takes raw pixels, so these icons are 60 by 60 px whatever the screen
    // density.
    tabIcon.setLayoutParams(new ViewGroup.LayoutParams(60, 60));
    tabIcon.setImageResource(R.drawable.notifications);
    tab.setCustomView(tabIcon);

    tab = tabLayout.getTabAt(0);
    tabIcon = new ImageView(this);
    tabIcon.setLayoutParams(new ViewGroup.LayoutParams(60, 60));
    tabIcon.setImageResource(R.drawable.cat_list_icon);
    tab.setCustomView(tabIcon);

    tab = tabLayout.getTabAt(1);
    tabIcon = new ImageView(this);
    tabIcon.setLayoutParams(new ViewGroup.LayoutParams(60, 60));
    tabIcon.setImageResource(R.drawable.order_list);
    tab.setCustomView(tabIcon);
  }

  private void updateNotificationCount() {
    int count = new Select().from(Notification.class).where("read=?", "no").execute().size();
  }

  @Override protected void onResume() {
    super.onResume();
    // Refreshes the cart badge after returning from other screens, such as CartScreen.
    updateCartSize();
    updateNotificationCount();
  }

  @Override public void onBackPressed() {
    // Back closes an open drawer first; only when the drawer is closed does it fall through to the
    // default back behaviour.
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @SuppressWarnings("StatementWithEmptyBody") @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.nav_share) {
      Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BlueBury Android App.");
      // Builds the store link from the running package name, so the shared link follows the
      // installed app's package.
      sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
          "Check out this Android app, BlueBury.\n http://play.google.com/store/apps/details?id="
              + this.getPackageName());
      this.startActivity(Intent.createChooser(sharingIntent, "Share BlueBury"));
    } else if (id == R.id.help) {
      // Shows a simple about dialog that names the API domain the app talks to.
      new MaterialDialog.Builder(this).title("About BlueBury")
          .content("BlueBury Grocery Shopping App.\n" + "Connected to " + Constants.API_DOMAIN)
          .positiveText("OK")
          .negativeText("")

          .show();
    } else if (id == R.id.nav_account) {
      Intent intent = new Intent(HomeActivity.this, LoginScreen.class);
      intent.putExtra("from", "home");
      startActivity(intent);
    } else if (id == R.id.enquiry) {
      startActivity(new Intent(HomeActivity.this, EnquiryActivity.class));
    }

    // Runs after every branch, so the drawer closes whichever item was tapped.
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.home_menu, menu);
    // Keeps the menu so later updateCartSize calls can badge the cart item; the badge is drawn
    // here because onResume may have run before the menu existed.
    main_menu = menu;
    updateCartSize();
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_cart) {
      startActivity(new Intent(HomeActivity.this, CartScreen.class));
    } else if (id == R.id.action_hide_tabs) {
      // isShown is also false when an ancestor view is hidden, and in that case this branch sets
      // the tabs VISIBLE.
      if (tabLayout.isShown() == false) { //hidden
        tabLayout.setVisibility(View.VISIBLE);
      } else { //shown
        tabLayout.setVisibility(View.GONE);
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void setTitle(CharSequence title) {
    super.setTitle(title);
    // Only the exact title "BlueBury" gets the subtitle; every other title clears it.
    if (title.equals("BlueBury")) {
      getSupportActionBar().setSubtitle("Grocery Shopping");
    } else {
      getSupportActionBar().setSubtitle("");
    }
  }

  /**
   * Turns the anchor icon 90 degrees while the popup is open, and the dismiss listener turns it
   * back. Choosing the change-location item finishes this activity, so the previous screen in the
   * back stack comes forward. The click handler returns false for every item.
   */
  public void showPopUpMenu(final View view) {
    view.setRotation(90);

    PopupMenu popupMenu = new PopupMenu(this, view);
    popupMenu.getMenuInflater().inflate(R.menu.location_change_overflow_menu, popupMenu.getMenu());
    popupMenu.show();
    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
      @Override public void onDismiss(PopupMenu popupMenu) {
        view.setRotation(0);
      }
    });
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_change_location) {
          finish();
        }
        return false;
      }
    });
  }

  /**
   * The order of addFragment calls fixes the page indices: 0 is categories, 1 is orders and 2 is
   * notifications. The tab icons and the FAB rule in the page listener depend on these positions.
   */
  private void setupViewPager(ViewPager viewPager) {
    categoryFragment = new CategoryListingFragment();
    notificationsFragment = new NotificationsFragment();
    myOrdersFragment = new MyOrdersFragment();

    ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
    // Empty titles leave each tab with its icon only.
    adapter.addFragment(categoryFragment, "");
    adapter.addFragment(myOrdersFragment, "");
    adapter.addFragment(notificationsFragment, "");
    viewPager.setAdapter(adapter);
  }

  private void setupTabIcons() {
    tabLayout.getTabAt(0).setIcon(R.drawable.cat_list_icon);
    tabLayout.getTabAt(1).setIcon(R.drawable.order_list);
    tabLayout.getTabAt(2).setIcon(R.drawable.notifications);
  }

  /**
   * The count is the number of CartProduct rows, one per stored product entry, not a sum of
   * quantities. The badge is only drawn once main_menu exists.
   */
  private void updateCartSize() {
    int count;
    List<CartProduct> cartProdList;

    cartProdList = new Select().from(CartProduct.class).execute();
    count = cartProdList.size();
    if (main_menu != null) {
      final MenuItem menuItem = main_menu.findItem(R.id.action_cart);
      ActionItemBadge.update(HomeActivity.this, menuItem,
          getResources().getDrawable(R.drawable.menu_cart_icon), badgeStyle, count);
    }
  }

  private AppCompatSpinner city_spinner, area_spinner;
  /**
   * cities.get(i) is the display name of allCities.get(i), and areas and allAreas pair up the same
   * way. Only the string lists back the spinner adapters.
   */
  private ArrayList<String> cities = new ArrayList<>();
  private ArrayList<City> allCities = new ArrayList<>();
  private ArrayList<String> areas = new ArrayList<>();
  private ArrayList<Area> allAreas = new ArrayList<>();
  private ArrayAdapter<String> cities_adapter, area_adapter;

  /**
   * Finds the City whose name matches, ignoring case. If nothing matches, selectedCity keeps its
   * previous value, and a null one makes the parse below throw into the catch.
   */
  private void changeBlocks(String city) {
    for (int i = 0; i < allCities.size(); i++) {
      if (city.equalsIgnoreCase(allCities.get(i).getCity_name())) {
        selectedCity = allCities.get(i);
        break;
      }
    }

    try {
      areas.clear();
      allAreas.clear();
      // Clearing and notifying before the parse means a failed parse leaves the area spinner empty
      // rather than showing stale areas.
      area_adapter.notifyDataSetChanged();

      JSONObject area_jsonobject = new JSONObject(selectedCity.getArea_list());

      // Each key of area_list becomes an area id and its value the area name. For example
      // {"12":"North","15":"South"} gives areas ["North","South"] and Area("12","North") and
      // Area("15","South"). An empty object makes names() return null, which throws into the
      // catch.
      for (int i = 0; i < area_jsonobject.names().length(); i++) {
        String key = area_jsonobject.names().optString(i);
        areas.add(area_jsonobject.optString(key));

        Area a = new Area(key, area_jsonobject.optString(key));

        allAreas.add(a);
      }
    } catch (Exception e) {
    }

    // Refreshes the spinner once after every key has been added.
    area_adapter.notifyDataSetChanged();
  }

  /**
   * Finds the Area whose name matches, ignoring case; with no match, selectedArea keeps its
   * previous value. The "none" case stores Area("", ""), so empty strings get saved as the area id
   * and name.
   */
  private void setBlocks(String blockname) {
    if (!blockname.equalsIgnoreCase("none")) {
      for (int i = 0; i < allAreas.size(); i++) {
        if (blockname.equalsIgnoreCase(allAreas.get(i).getArea_name())) {
          selectedArea = allAreas.get(i);
          break;
        }
      }
    } else {
      selectedArea = new Area("", "");
    }

    // Saves on every area selection, together with whichever city is currently selected.
    saveCityAndBlock(selectedCity, selectedArea);
  }

  /**
   * A stored response for this URL is used first and no request is made. Otherwise a new Volley
   * queue sends a GET. The success listener parses the reply and then stores it. The error
   * listener tries the stored copy again and shows a toast only if there is still none.
   */
  private void loadCities(String url) {
    String stored_response = GlobalMethods.getResponse(url);
    if (stored_response != null) {
      handleOutput(stored_response);
    } else {
      RequestQueue queue = Volley.newRequestQueue(HomeActivity.this);
      StringRequest stringRequest =
          new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
              handleOutput(response);
              // Storing the reply lets a later loadCities call for the same URL skip the network.
              GlobalMethods.saveResponse(url, response);
            }
          }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
              String stored_response = GlobalMethods.getResponse(url);
              if (stored_response != null) {
                handleOutput(stored_response);
              } else {
                GlobalMethods.showToast(HomeActivity.this, "Network Error.");
              }
            }
          });
      queue.add(stringRequest);
    }
  }

  /**
   * Expects {"data":{"success":{code:{"city_name":..,"area_list":..}}}}. For example
   * "7":{"city_name":"Alpha","area_list":{"12":"North"}} becomes
   * City("7","Alpha","{\"12\":\"North\"}"), because optString returns a nested object as its JSON
   * text. changeBlocks later parses that text. Each city is appended to both lists at the same
   * index.
   */
  private void handleOutput(String output) {
    try {
      JSONObject obj = new JSONObject(output);
      JSONObject data = obj.optJSONObject("data");

      JSONObject success_jsonobject = data.optJSONObject("success");
      for (int i = 0; i < success_jsonobject.names().length(); i++) {
        String code = success_jsonobject.names().getString(i);
        JSONObject city = success_jsonobject.optJSONObject(code);
        String city_name = city.optString("city_name");
        String area_list = city.optString("area_list");
        City c = new City(code, city_name, area_list);
        cities.add(city_name);
        allCities.add(c);
      }

      cities_adapter.notifyDataSetChanged();
    } catch (Exception e) {
    }
  }

  /**
   * Writes the city and area ids and names under four keys. commit writes them synchronously,
   * before the category page reloads and reads the new location.
   */
  private void saveCityAndBlock(City city, Area block) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("city_id", city.getCity_id());
    editor.putString("city_name", city.getCity_name());
    editor.putString("area_id", block.getArea_id());
    editor.putString("area_name", block.getArea_name());
    editor.commit();

    categoryFragment.loadData();
  }

  private void showToolTips() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // The "tooltip_shown" flag limits the hint to a single showing; it is set to "yes" right after
    // the tooltip is made.
    if (preferences.getString("tooltip_shown", "no").equalsIgnoreCase("no")) {
      cityFilterLayout.setVisibility(View.VISIBLE);

      Tooltip.Builder builder = new Tooltip.Builder(101)

          //set anchor
          .anchor(cityFilterLayout, Tooltip.Gravity.RIGHT)

          //set the policy to hide automatically and assign a delay in milliseconds
          .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), 10000)
          .activateDelay(800)
          .showDelay(300)
          .text("Click to Change Shopping Location.")
          .maxWidth(500)
          .withArrow(true)
          .withOverlay(true);

      builder.floatingAnimation(Tooltip.AnimationBuilder.DEFAULT);

      Tooltip.make(this, builder.build()).show();

      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("tooltip_shown", "yes");
      editor.commit();
    }
  }

  /**
   * Keeps fragments and titles in two parallel lists indexed by page position. getItem returns the
   * instance added earlier at that position instead of creating a new one.
   */
  class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
      super(manager);
    }

    @Override public Fragment getItem(int position) {
      return mFragmentList.get(position);
    }

    @Override public int getCount() {
      return mFragmentList.size();
    }

    /**
     * Both lists grow together, so getItem and getPageTitle stay aligned. Calls must happen before
     * setAdapter so getCount is already correct when the pager first asks for it.
     */
    public void addFragment(Fragment fragment, String title) {
      mFragmentList.add(fragment);
      mFragmentTitleList.add(title);
    }

    @Override public CharSequence getPageTitle(int position) {
      return mFragmentTitleList.get(position);
    }
  }
}
