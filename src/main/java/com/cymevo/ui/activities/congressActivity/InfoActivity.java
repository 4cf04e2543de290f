/*
 * Congress information screen: a pager with a general-info tab and, when configured, a maps tab.
 * The maps tab is added only when settings report maps, do not use Google Maps and hold a
 * non-empty map list. Choosing a location in the maps fragment opens MapsActivity for that
 * location with its pin hidden.
 */
package com.cymevo.ui.activities.congressActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;
import app.voting.fragments.ViewPagerAdapter;

import com.cymevo.roomDatabase.models.Location;
import com.cymevo.ui.activities.googleMap.MapsActivity;
import com.google.android.material.tabs.TabLayout;

import io.navus.timm2021.R;

import bindings.InfoBinding;

import fragments.InfoFragment;
import fragments.MapsFragment;

public class InfoActivity extends BaseActivity<InfoBinding> implements MapsFragment.MapsFragmentListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    public void onLocationSelected(Location location) {
        // hide_pin is always true when the map is opened from this screen.
        startActivity(new Intent(this, MapsActivity.class)
                .putExtra("location", location)
                .putExtra("hide_pin", true)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(InfoFragment.newInstance(), getString(R.string.general_info));

        // All four conditions must hold. Otherwise only the info tab exists, the tab strip keeps
        // its layout visibility and the content is enabled directly.
        if (prefs.getSettings().hasMaps() && !prefs.getSettings().useGoogleMaps() && prefs.getSettings().getMaps() != null && !prefs.getSettings().getMaps().isEmpty()) {
            tabLayout.setVisibility(View.VISIBLE);
            adapter.addFragment(new MapsFragment(), getString(R.string.maps));
        } else {
            setContentEnabled(true);
        }

        viewPager.setAdapter(adapter);
        // binding.viewPager is the same view cached in the viewPager field, so the tabs follow the
        // adapter that was just set.
        tabLayout.setupWithViewPager(binding.viewPager);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_congress;
    }

    @Override
    protected void onAfterBindings() {
        viewPager = binding.viewPager;
        tabLayout = binding.tabLayout;
    }

    @Override
    protected void initViews() {
        getAppComponent().infoComponent().build().inject(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
