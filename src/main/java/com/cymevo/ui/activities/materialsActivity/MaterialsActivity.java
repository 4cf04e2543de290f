package com.cymevo.ui.activities.materialsActivity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.cymevo.models.FragmentWithDate;
import com.cymevo.utils.DateFormatter;

import app.base.BaseActivity;
import app.ui.materials.MaterialsPresenter;
import app.ui.materials.MaterialsView;
import app.voting.fragments.ViewPagerAdapter;
import databinding.ActivityTabsBinding;
import io.navus.timm2021.R;

/**
 * The presentations with materials, one tab per day; today's tab is shown first.
 */
public class MaterialsActivity extends BaseActivity<ActivityTabsBinding> implements MaterialsView, DateFormatter {
    private ViewPagerAdapter adapter;
    private Integer todayIndex;

    public MaterialsPresenter presenter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tabs;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    protected void initViews() {
        getAppComponent2().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getString(R.string.materials));
        presenter.loadData();
    }

    @Override
    public void clearTabs() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        todayIndex = null;
    }

    @Override
    public void addTab(FragmentWithDate fragmentWithDate, Integer todayIndex) {
        adapter.addFragment(fragmentWithDate.getFragment(), formatToTabDate(fragmentWithDate.getDate()));
        if (todayIndex != null) this.todayIndex = todayIndex;
    }

    @Override
    public void onTabsLoaded() {
        binding.viewPager.setAdapter(adapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);
        if (todayIndex != null) binding.viewPager.setCurrentItem(todayIndex);
    }

    @Override
    public void setTabCount(int count) {
        binding.tabLayout.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoading(boolean loading) {
        binding.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSuggestions(Cursor cursor) {
        cursor.close();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) presenter.detachView();
        super.onDestroy();
    }
}
