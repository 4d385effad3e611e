/*
 * Runs the three-step checkout (schedule, address, payment) in a pager that changes page from
 * code. onCreate finds the views, shows a login dialog when no Customer row exists, and builds the
 * pages. The public continue methods check shared-preference flags and move the pager, and a page
 * listener updates the step indicator views. Results from LoginScreen (request 1) and
 * AddNewAddress (request 2) rebuild the pages through setUpViewpager. The rebuild keeps the single
 * PaymentCheckoutNew instance and resets only the address flag, leaving the stored delivery date
 * and time.
 */
package com.dalvolin.blueberry;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.dalvolin.blueberry.adapters.ViewPagerItemAdapter;
import com.dalvolin.blueberry.fragments.AddressCheckout;
import com.dalvolin.blueberry.fragments.PaymentCheckoutNew;
import com.dalvolin.blueberry.fragments.ScheduleCheckout;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.views.CustomViewPager;

import java.util.Calendar;
import java.util.Date;

/**
 * Hosts the checkout pages (Schedule, Address, Payment) in a pager that users cannot swipe. Pages
 * change only from code, and a small indicator view marks the current step.
 */
public class CheckOutScreen extends AppCompatActivity {

    private TabLayout tabLayout;
    CustomViewPager viewPager;
    private View view1, view2, view3;
    /**
     * Created once and reused by every rebuild, so onAddressContinueClick always calls
     * setCartAmount on the same payment page.
     */
    private PaymentCheckoutNew paymentCheckout;
    String sheduletabvisi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out_screen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        sheduletabvisi = GlobalMethods.getFromSharedPreferences(this, "sheduletabvisi");
        initV();
        if(isLoggedIn()) {
            viewPager.setCurrentItem(1);
        }else {
            showLoginPopup();
        }
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(0);
        setUpViewpager();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    view2.setVisibility(View.VISIBLE);
                    view3.setVisibility(View.GONE);
                } else if (position == 2) {
                    view3.setVisibility(View.VISIBLE);
                } else {
                    view2.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void initV() {
        view1 = findViewById(R.id.view_checkout_1);
        view2 = findViewById(R.id.view_checkout_2);
        view3 = findViewById(R.id.view_checkout_3);
        tabLayout = findViewById(R.id.tablayout_checkout);
        viewPager = findViewById(R.id.viewpager_checkout);
    }

    public void setUpViewpager() {
        boolean rebuilt = paymentCheckout != null;

        ViewPagerItemAdapter adapter = new ViewPagerItemAdapter(getSupportFragmentManager());
        adapter.addFrag(new ScheduleCheckout(), "Schedule");
        adapter.addFrag(new AddressCheckout(), "Address");
        // A rebuilt adapter is handed the pages the FragmentManager already holds (by position), so
        // the payment page made first stays the one shown and the one setCartAmount must reach.
        if (paymentCheckout == null) {
            paymentCheckout = new PaymentCheckoutNew();
        }
        adapter.addFrag(paymentCheckout, "Payment");
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // tabs are not clickable; pages change only from code
        // Assumes the tab strip is the first child of the TabLayout and is a LinearLayout. Any
        // other type makes this cast throw.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        tabStrip.setEnabled(false);
        int tabsCount = tabStrip.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            tabStrip.getChildAt(j).setClickable(false);
        }

        // A rebuild (after login or after adding an address) asks for the address again but keeps
        // the date and slot already chosen; only the first build stores the defaults below.
        GlobalMethods.saveBooleanValueInSharedPreferences(CheckOutScreen.this, "address_selected", false);
        if (rebuilt) {
            return;
        }

        // Default delivery is now plus 50 hours plus one day, 74 hours in all: Monday 10:00
        // becomes Thursday 12:00.
        Date date = new Date();
        Calendar now = Calendar.getInstance();
        now.add(Calendar.HOUR, 50);
        now.add(Calendar.DATE, 1);
        // "HH" is the 24-hour field, so 14:00 stores "14:00:00" and 02:00 stores "02:00:00".
        String deliveryTime = String.valueOf(DateFormat.format("HH:mm:ss", now.getTime()));
        String deliveryDate = String.valueOf(DateFormat.format("dd-MM-yyyy", now.getTime()));


        GlobalMethods.saveValueInSharedPreferences(CheckOutScreen.this, "delivery_date", deliveryDate);
        GlobalMethods.saveValueInSharedPreferences(CheckOutScreen.this, "delivery_time_name", deliveryTime);


        // The defaults above are stored, but these flags start false, so onScheduleContinueClick
        // still requires the user to pick a date and time.
        GlobalMethods.saveBooleanValueInSharedPreferences(CheckOutScreen.this, "date_selected", false);
        GlobalMethods.saveBooleanValueInSharedPreferences(CheckOutScreen.this, "time_selected", false);
    }

    /**
     * From the payment page this returns to the address page; from any other page it closes the
     * screen.
     */
    public void onCloseClick(View v) {
        if (viewPager.getCurrentItem() == 2) {
            viewPager.setCurrentItem(1);
        } else if (viewPager.getCurrentItem() == 1) {
            finish();
        } else {
            finish();
        }
    }

    /**
     * Requires the date flag, then the time flag, then a login, each with its own message or
     * dialog.
     */
    public void onScheduleContinueClick() {
        boolean date_selected = GlobalMethods.getBooleanFromSharedPreferences(this, "date_selected");
        boolean time_selected = GlobalMethods.getBooleanFromSharedPreferences(this, "time_selected");
        if (date_selected) {
            if (time_selected) {
                if(isLoggedIn()) {
                    viewPager.setCurrentItem(1);
                }else{
                    showLoginPopup();
                }
            } else {
                GlobalMethods.showToast(this, "Please Select Time");
            }
        } else {
            GlobalMethods.showToast(this, "Please Select Date");
        }

    }

    public void onAddressContinueClick() {
        // Updates the payment page's amount before showing it.
        paymentCheckout.setCartAmount();
        viewPager.setCurrentItem(2);
    }


    public void onPaymentContinueClick() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Request code 2 makes onActivityResult rebuild the pages when a new address is saved.
     */
    public void onAddressAddClick() {
        Intent mIntent = new Intent(this, AddNewAddress.class);
        startActivityForResult(mIntent, 2);
    }

    /**
     * Both buttons start LoginScreen with request code 1, which onActivityResult treats as a login
     * and rebuilds the pages.
     */
    public void showLoginPopup() {
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_checkout_login, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(mView);
        final AlertDialog alertDialog = mBuilder.create();

        View closeButton = mView.findViewById(R.id.view_checkout_login_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        final TextView login = mView.findViewById(R.id.btn_checkout_login_login);
        final TextView signup = mView.findViewById(R.id.btn_checkout_login_signup);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CheckOutScreen.this, LoginScreen.class);
                startActivityForResult(intent, 1);
                alertDialog.dismiss();
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CheckOutScreen.this, LoginScreen.class);
                startActivityForResult(intent, 1);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Rebuilds the fragments so they reload their data. setUpViewpager() also clears the
            // chosen address; the delivery date and time stay.
            viewPager.removeAllViews();
            setUpViewpager();
            // Selecting page 0 before page 1 makes page 1 a real change, so onPageSelected(1)
            // updates the indicator views.
            viewPager.setCurrentItem(0);
            viewPager.setCurrentItem(1);
        }else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Runs the same rebuild as after a login.
            viewPager.removeAllViews();
            setUpViewpager();
            viewPager.setCurrentItem(0);
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Logged in means at least one Customer row exists. An empty table makes get(0) throw, and the
     * method returns false.
     */
    private boolean isLoggedIn(){
        try {
            Customer customer = (Customer) new Select()
                    .from(Customer.class)
                    .execute().get(0);
            if (customer != null) {
                return true;
            }
        }catch (Exception ignored){}

        return false;
    }
}
