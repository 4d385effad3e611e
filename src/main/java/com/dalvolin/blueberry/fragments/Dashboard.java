/*
 * Builds a screen with two swipeable tabs: it inflates the layout, finds the tab strip and the
 * pager, then fills the pager with a Featured page and a Shop page and ties the tabs to it.
 * setUpViewpager reads both view fields, so it must run after onCreateView has assigned them.
 */
package com.dalvolin.blueberry.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.ViewPagerItemAdapter;

public class Dashboard extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    //Required empty public constructor
    public Dashboard()
    {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        tabLayout = rootView.findViewById(R.id.tablayout_home);
        viewPager = rootView.findViewById(R.id.viewpager_home);
        viewPager.setOffscreenPageLimit(5);
        setUpViewpager();
        return rootView;
    }

    public void setUpViewpager() {
        ViewPagerItemAdapter adapter = new ViewPagerItemAdapter(getChildFragmentManager());
        // Featured receives the pager here, before its own view exists, because it passes that
        // pager to its list adapter when its view is built.
        adapter.addFrag(new Featured().setVp(viewPager), "Featured");
        adapter.addFrag(new Shop(), "Shop");
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }
}
