/*
 * Checkout step for picking a delivery date and time slot. onCreateView sets adapters over the
 * date and time lists and always requests the slot data. The response fills the date list and
 * keeps delivery_slot, which the public loadTimeSlots reads to fill the time list for one day. In
 * express mode, or when the server's order_schedule_display is not "Yes", the current date and a
 * one-hour window starting at the current hour are saved to shared preferences with both selection
 * flags set. moveToNext then calls onScheduleContinueClick on the CheckOutScreen host, which the
 * Continue button also does.
 */
package com.dalvolin.blueberry.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.CheckOutScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.CheckoutDatesAdapter;
import com.dalvolin.blueberry.adapters.CheckoutTimesAdapter;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.utilities.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleCheckout extends Fragment {

    private TextView txtContinue;
    private RecyclerView recyclerViewDates;
    private RecyclerView recyclerViewTimes;
    /**
     * Date entries are "<day> 15:15:54" strings. dates_map maps each one back to the bare day key,
     * which is also the key into delivery_slot.
     */
    ArrayList<String> arrayListDates = new ArrayList<>();
    ArrayList<String> arrayListTimes = new ArrayList<>();

    private CheckoutDatesAdapter mAdapterDates;
    private CheckoutTimesAdapter mAdapterTimes;

    /**
     * delivery_slot stays null until the date response arrives.
     */
    JSONObject delivery_slot;
    private Map<String, String> dates_map = new HashMap<>();
    private LinearLayout commitment_layout;
    private TextView expressMessage;
    private boolean data_delivered = false;
    public ScheduleCheckout() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_schedule_checkout, container, false);
        txtContinue = (TextView) view.findViewById(R.id.txt_checkout_schedule_continue);
        recyclerViewDates = (RecyclerView) view.findViewById(R.id.recyclerview_checkout_dates);
        recyclerViewTimes = (RecyclerView) view.findViewById(R.id.recyclerview_checkout_times);
        commitment_layout = (LinearLayout) view.findViewById(R.id.expressLayout);
        expressMessage = (TextView) view.findViewById(R.id.expressDeliveryMessage);


        recyclerViewDates.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerViewTimes.setLayoutManager(new LinearLayoutManager(getActivity()));

        // When GlobalMethods.getResponse("instance") equals "express", ignoring case, both lists
        // are hidden and today's date and hour window are saved at once.
        if(GlobalMethods.getResponse("instance").equalsIgnoreCase("express")){
            recyclerViewDates.setVisibility(View.GONE);
            recyclerViewTimes.setVisibility(View.GONE);
            commitment_layout.setVisibility(View.VISIBLE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            SimpleDateFormat dateFormat = new SimpleDateFormat(Helper.defaultFormate);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH)+1;
            int year = calendar.get(Calendar.YEAR);

            // The map key is today formatted with Helper.defaultFormate. The value is
            // year-month-day without zero padding, so month 3 and day 5 end in "-3-5".
            dates_map.put(dateFormat.format(calendar.getTime()), String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day));
            GlobalMethods.saveValueInSharedPreferences(getContext(), "delivery_date", dates_map.get(dateFormat.format(calendar.getTime())));

            // On the 12-hour clock hours 0 and 12 read 12, so noon gives "12:00 PM - 01:00 PM".
            int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
            int hour12 = (hour24 + 11) % 12 + 1;
            int hour12_next = hour12 % 12 + 1;
            String AM_PM_start = "AM";
            if(hour24>=12)
                AM_PM_start = "PM";

            String AM_PM_end = "AM";
            // The end marker uses the following hour wrapped at 24: at hour 23 the start is "11:00
            // PM" and the end is "12:00 AM".
            if((hour24 + 1) % 24>=12)
                AM_PM_end = "PM";

            String delivery_time;

            String hour12_string = String.valueOf(hour12);
            String hour12_next_string = String.valueOf(hour12_next);
            // Single-digit hours get a leading zero, so 9 becomes "09".
            if(hour12_string.length()<2) hour12_string = "0" + hour12_string;
            if(hour12_next_string.length()<2) hour12_next_string = "0" + hour12_next_string;

            delivery_time = hour12_string + ":" + "00 " + AM_PM_start + " - " + hour12_next_string + ":"
                    + "00 " + AM_PM_end;
            GlobalMethods.saveValueInSharedPreferences(getContext(), "delivery_time", delivery_time);
            GlobalMethods.saveBooleanValueInSharedPreferences(getContext(), "date_selected", true);
            GlobalMethods.saveBooleanValueInSharedPreferences(getContext(), "time_selected", true);
        }

        // The dates adapter is given dates_map and this fragment, and it shares the same list
        // objects the response handler fills.
        mAdapterDates = new CheckoutDatesAdapter(getActivity(), arrayListDates, dates_map, this);
        mAdapterTimes = new CheckoutTimesAdapter(getActivity(), arrayListTimes);

        recyclerViewDates.setAdapter(mAdapterDates);
        recyclerViewTimes.setAdapter(mAdapterTimes);
        // The slot request is sent in express mode too; its results then fill lists that stay
        // hidden.
        loadDeliveryDates(Constants.API_DOMAIN + "fetch-slot-date-time/");

        txtContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CheckOutScreen) getActivity()).onScheduleContinueClick();
            }
        });

        return view;
    }

    /**
     * Either a null delivery_slot or a day key missing from it makes this line throw, because
     * optJSONArray returns null and toString is called on it. The time list is emptied first, so a
     * new day's slots replace the old ones.
     */
    public void loadTimeSlots(String day) {
        arrayListTimes.clear();
        mAdapterTimes.notifyDataSetChanged();
        handleOutput(delivery_slot.optJSONArray(day).toString());
    }

    private void handleOutput(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // Each slot object holds one key, the time label, mapped to its status. Only
                // labels whose status is "Active" (any case) are listed.
                String day_time = jsonObject.names().optString(0);
                if (jsonObject.optString(day_time).equalsIgnoreCase("Active"))
                    arrayListTimes.add(day_time);
                mAdapterTimes.notifyDataSetChanged();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * A dialog covers the screen for the duration of the request and is dismissed by both the
     * success and the error listener.
     */
    private void loadDeliveryDates(String url) {
        final CustomDialog customDialog = new CustomDialog(getContext());
        customDialog.show();
        RequestQueue queue = Volley.newRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            customDialog.dismiss();
                            JSONObject jsonObject = new JSONObject(response);
                            String order_schedule_display = jsonObject.optJSONObject("data").optJSONObject("success").optString("order_schedule_display");

                            // When the schedule is not to be shown, moveToNext saves today's slot
                            // and moves on, yet the dates below are still parsed.
                            if(!order_schedule_display.equalsIgnoreCase("Yes")){
                                moveToNext();
                            }
                            JSONArray jsonArray = jsonObject.optJSONObject("data").optJSONObject("success").optJSONArray("delivery_date");
                            delivery_slot = jsonObject.optJSONObject("data").optJSONObject("success").optJSONObject("delivery_slot");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject dateObject = jsonArray.optJSONObject(i);
                                String day = dateObject.names().optString(0);
                                String client_display = dateObject.optString(day);
                                if (client_display.equalsIgnoreCase("Active")) {
                                    // The same fixed time is appended to every active day, and
                                    // dates_map maps the result back to that day.
                                    arrayListDates.add(day + " 15:15:54");
                                    dates_map.put(day + " 15:15:54", day);
                                }
                            }
                            mAdapterDates.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error, only the dialog is closed and both lists stay empty.
                customDialog.dismiss();
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Repeats the express-mode save of today's date and current hour window, then continues
     * checkout right away. At hour 0 the window is "12:00 AM - 01:00 AM"; at hour 12 it is "12:00
     * PM - 01:00 PM".
     */
    private void moveToNext(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        SimpleDateFormat dateFormat = new SimpleDateFormat(Helper.defaultFormate);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH)+1;
        int year = calendar.get(Calendar.YEAR);

        dates_map.put(dateFormat.format(calendar.getTime()), String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day));
        GlobalMethods.saveValueInSharedPreferences(getContext(), "delivery_date", dates_map.get(dateFormat.format(calendar.getTime())));

        int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
        // Maps hour 0 and 12 to 12, and the rest to 1–11: hour 15 gives (26 % 12) + 1 = 3, and the
        // next hour gives 3 % 12 + 1 = 4.
        int hour12 = (hour24 + 11) % 12 + 1;
        int hour12_next = hour12 % 12 + 1;
        String AM_PM_start = "AM";
        if(hour24>=12)
            AM_PM_start = "PM";

        String AM_PM_end = "AM";
        if((hour24 + 1) % 24>=12)
            AM_PM_end = "PM";

        String delivery_time;

        String hour12_string = String.valueOf(hour12);
        String hour12_next_string = String.valueOf(hour12_next);
        if(hour12_string.length()<2) hour12_string = "0" + hour12_string;
        if(hour12_next_string.length()<2) hour12_next_string = "0" + hour12_next_string;

        delivery_time = hour12_string + ":" + "00 " + AM_PM_start + " - " + hour12_next_string + ":"
                + "00 " + AM_PM_end;
        GlobalMethods.saveValueInSharedPreferences(getContext(), "delivery_time", delivery_time);
        GlobalMethods.saveBooleanValueInSharedPreferences(getContext(), "date_selected", true);
        GlobalMethods.saveBooleanValueInSharedPreferences(getContext(), "time_selected", true);

        ((CheckOutScreen) getActivity()).onScheduleContinueClick();
    }
}
