/*
 * Lists every locally stored Notification row. The view is inflated once in onCreateView. Each
 * onResume re-reads the whole table through ActiveAndroid and attaches a fresh adapter and layout
 * manager, so rows saved while the screen was hidden appear on return.
 */
package com.dalvolin.blueberry.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.NotificationAdapter;
import com.dalvolin.blueberry.models.Notification;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment

{

    private RecyclerView recyclerView;
    private List<Notification> notificationList = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private View v;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.notifications_fragment_view, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // Must run before the adapter is built, because loadData swaps in a new list object and
        // the adapter keeps whichever list it is given.
        loadData();
        adapter = new NotificationAdapter(getActivity(), getContext(), notificationList);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        adapter.notifyDataSetChanged();
    }

    private void loadData() {
        try {
            // On failure the previous list is kept and the exception message is shown as a toast.
            notificationList = new Select().from(Notification.class).execute();
        } catch (Exception e) {
            GlobalMethods.showToast(getContext(), e.getMessage());
        }
    }
}
