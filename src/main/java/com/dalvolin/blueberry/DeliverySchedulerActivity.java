/*
 * Lets the user pick a delivery day and time slot, and stores the chosen date in
 * GlobalData.order_date each time the day changes. onCreate checks for a stored Customer and opens
 * LoginScreen when there is none. It then fills a three-column grid with fourteen fixed slots and
 * shows today through setDate. dayUp and dayDown step the Calendar kept as the date view's tag and
 * pass it back through setDate, which also toggles the previous-day arrow and the order-now panel.
 * onResume closes the screen when Flags.LOGGED_IN_REJECTED is set.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvolin.blueberry.adapters.TimeSlotAdapter;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.TimeSlot;
import com.dalvolin.blueberry.utilities.Flags;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeliverySchedulerActivity extends AppCompatActivity {

    private FloatingActionButton nextFab;
    private TextView date_view;
    private ImageView week_off;
    private ImageView next;
    private ImageView prev;
    private ProgressBar progressBar;
    private RecyclerView timeSlotsRecyclerView;
    /**
     * Backing list handed to TimeSlotAdapter; it is filled once in onCreate and is not changed
     * afterwards in this class.
     */
    private ArrayList<TimeSlot> timeSlots = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    /**
     * Last Calendar passed to setDate; it is the same object as the date view's tag.
     */
    private Calendar tab_date;
    /**
     * The moment the screen was created. setDate treats a tag equal to it as today, and the
     * order-now click reads its hour and minute.
     */
    private Calendar current_date;
    private RelativeLayout order_now_holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_scheduler);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        nextFab = findViewById(R.id.nextFab);
        // Hidden at start; its click opens ChooseAddressActivity.
        nextFab.hide();

        nextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DeliverySchedulerActivity.this, ChooseAddressActivity.class);
                startActivity(i);
            }
        });

        // The first Customer row supplies the id for the order. With no rows or a null list, the
        // user is sent to LoginScreen with from=del_schedule_activity and Flags.LOG_IN_REQUESTED
        // set, while this screen keeps setting itself up behind it.
        List<Customer> customers = new Select().from(Customer.class).execute();
        if (customers != null) {
            if (customers.size() > 0) {
                Customer customer = customers.get(0);
                GlobalData.order_customer_id = customer.getCustomer_id();
            } else {
                Intent i = new Intent(this, LoginScreen.class);
                i.putExtra("from", "del_schedule_activity");
                Flags.LOG_IN_REQUESTED = true;
                startActivity(i);
            }
        } else {
            Intent i = new Intent(this, LoginScreen.class);
            i.putExtra("from", "del_schedule_activity");
            Flags.LOG_IN_REQUESTED = true;
            startActivity(i);
        }

        week_off = findViewById(R.id.week_off);
        date_view = findViewById(R.id.date);
        next = findViewById(R.id.next);
        prev = findViewById(R.id.previous);
        progressBar = findViewById(R.id.progressBar);
        timeSlotsRecyclerView = findViewById(R.id.timeSlotsRecyclerView);
        order_now_holder = findViewById(R.id.order_now_holder);

        TimeSlot ts1 = new TimeSlot("8:00", "8:00 - 8:40", "Available");
        TimeSlot ts2 = new TimeSlot("8:40", "8:40 - 9:20", "Available");
        TimeSlot ts3 = new TimeSlot("9:20", "9:20 - 10:00", "Available");
        TimeSlot ts4 = new TimeSlot("10:00", "10:00 - 10:40", "Available");
        TimeSlot ts5 = new TimeSlot("10:40", "10:40 - 11:20", "Available");
        TimeSlot ts6 = new TimeSlot("11:20", "11:20 - 12:00", "Available");
        TimeSlot ts7 = new TimeSlot("12:00", "12:00 - 12:40", "Available");
        TimeSlot ts8 = new TimeSlot("12:40", "12:40 - 13:20", "Available");
        TimeSlot ts9 = new TimeSlot("14:20", "14:20 - 15:00", "Available");
        TimeSlot ts10 = new TimeSlot("15:00", "15:00 - 15:40", "Available");
        TimeSlot ts11 = new TimeSlot("15:40", "15:40 - 16:20", "Available");
        TimeSlot ts12 = new TimeSlot("16:20", "16:20 - 17:00", "Available");
        TimeSlot ts13 = new TimeSlot("17:00", "17:00 - 17:40", "Available");
        TimeSlot ts14 = new TimeSlot("17:40", "17:40 - 18:20", "Available");
        TimeSlot ts15 = new TimeSlot("18:20", "18:20 - 19:00", "Available");

        // The 14:20 slot (ts9) is built but not offered
        timeSlots.add(ts1);
        timeSlots.add(ts2);
        timeSlots.add(ts3);
        timeSlots.add(ts4);
        timeSlots.add(ts5);
        timeSlots.add(ts6);
        timeSlots.add(ts7);
        timeSlots.add(ts8);
        timeSlots.add(ts10);
        timeSlots.add(ts11);
        timeSlots.add(ts12);
        timeSlots.add(ts13);
        timeSlots.add(ts14);
        timeSlots.add(ts15);

        adapter = new TimeSlotAdapter(timeSlots, this, DeliverySchedulerActivity.this);
        // Three columns: the fourteen offered slots fill four full rows and a last row of two.
        layoutManager = new GridLayoutManager(this, 3);
        timeSlotsRecyclerView.setLayoutManager(layoutManager);
        timeSlotsRecyclerView.setAdapter(adapter);

        current_date = Calendar.getInstance();

        // A copy of current_date, so that setDate recognises today. dayUp and dayDown change the
        // tagged Calendar in place, so sharing one object would move current_date as well.
        setDate((Calendar) current_date.clone());
        // Ordering now uses the creation time rather than a slot. For 9:05 the string is "9:5",
        // since String.valueOf adds no zero padding.
        order_now_holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalData.order_time = String.valueOf(current_date.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(current_date.get(Calendar.MINUTE));
                Intent i = new Intent(DeliverySchedulerActivity.this, ChooseAddressActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before finish() so that it is acted on only once.
        if (Flags.LOGGED_IN_REJECTED) {
            Flags.LOGGED_IN_REJECTED = false;
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back, and the event still goes to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Mutates the tagged Calendar in place, so the object held as both tag and tab_date moves
     * forward one day. Calendar.add rolls over months and years.
     */
    public void dayUp(View v) {
        Calendar c = (Calendar) date_view.getTag();
        c.add(Calendar.DAY_OF_MONTH, 1);
        date_view.setTag(c);
        setDate(c);
    }

    /**
     * Mirror of dayUp. The previous arrow is disabled on today, so from the first screen the user
     * must go forward before coming back.
     */
    public void dayDown(View v) {
        Calendar c = (Calendar) date_view.getTag();
        c.add(Calendar.DAY_OF_MONTH, -1);
        date_view.setTag(c);
        setDate(c);
    }

    public void setDate(Calendar c) {
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so index 2 becomes 3. With day 5, order_date reads
        // year-3-5, with no padding.
        int month = c.get(Calendar.MONTH) + 1;
        String monthName = GlobalMethods.getMonthName(month);
        int year = c.get(Calendar.YEAR);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        String dayName = GlobalMethods.getWeekName(dayOfWeek);
        String dateString = dayName + ", " + monthName + " " + dayOfMonth;
        GlobalData.order_date = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(dayOfMonth);
        date_view.setText(dateString);
        date_view.setTag(c);
        tab_date = c;
        // compareTo checks the exact instant, so the tag counts as today only when it is back at
        // current_date's time. One dayUp followed by one dayDown returns to the same millisecond
        // and gives 0.
        if (c.compareTo(current_date) == 0) {
            // Disabling the previous arrow on today stops the user from choosing past days. The
            // order-now panel is shown only in this branch.
            prev.setEnabled(false);
            adapter.notifyDataSetChanged();
            order_now_holder.setVisibility(View.VISIBLE);
        } else {
            prev.setEnabled(true);
            try {
                order_now_holder.setVisibility(View.GONE);
            } catch (Exception e) {

            }
        }
    }
}
