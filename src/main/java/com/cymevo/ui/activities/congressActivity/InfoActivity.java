package com.cymevo.ui.activities.congressActivity;

import clicks.ViewClickHandler;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;
import app.voting.fragments.InfoPagerAdapter;

import com.cymevo.roomDatabase.models.Location;
import com.cymevo.ui.activities.googleMap.MapsActivity;
import com.google.android.material.tabs.TabLayout;

import io.navus.timm2021.R;

import bindings.InfoBinding;

import fragments.InfoFragment;
import fragments.MapsFragment;

/**
 * General info page, plus a maps page when the settings provide in-app maps.
 */
public class InfoActivity extends BaseActivity<InfoBinding> implements MapsFragment.MapsFragmentListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    public void onLocationSelected(Location location) {
        startActivity(new Intent(this, MapsActivity.class)
                .putExtra("location", location)
                .putExtra("hide_pin", true)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InfoPagerAdapter adapter = new InfoPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(InfoFragment.newInstance(), getString(R.string.general_info));

        // The maps tab is added only when maps are on, Google Maps is not used, and the maps list
        // is non-null and non-empty. Otherwise only the info page is added.
        if (appData.getSettings().hasMaps() && !appData.getSettings().useGoogleMaps() && appData.getSettings().getMaps() != null && !appData.getSettings().getMaps().isEmpty()) {
            tabLayout.setVisibility(View.VISIBLE);
            adapter.addFragment(new MapsFragment(), getString(R.string.maps));
        } else {
            setContentEnabled(true);
        }

        viewPager.setAdapter(adapter);
        // binding.viewPager is the same view held in the viewPager field.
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
        getAppComponent2().infoComponent().build().inject(this);
    }

    @Override
    public void onClick(View view) {
        ViewClickHandler.handleClick(this, view);
    }
}
