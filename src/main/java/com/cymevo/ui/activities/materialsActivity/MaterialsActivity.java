/*
 * Day-tabbed list of presentations with materials, plus title search. onCreate asks the presenter
 * to load; the presenter then calls clearTabs, addTab for each day, setTabCount and onTabsLoaded,
 * which attaches the built adapter and moves to today's tab. clearTabs must come first, since it
 * creates the adapter that addTab fills. The search field sends each text change to the presenter,
 * showSuggestions swaps the cursor under the suggestion list, and a clicked suggestion opens its
 * presentation.
 */
package com.cymevo.ui.activities.materialsActivity;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.cymevo.models.FragmentWithDate;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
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
public class MaterialsActivity extends BaseActivity<ActivityTabsBinding> implements MaterialsView, DateFormatter,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
    private ViewPagerAdapter adapter;
    private SimpleCursorAdapter suggestions;
    /**
     * Null means no tab is marked as today, and onTabsLoaded then leaves the pager on its first
     * tab.
     */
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
        getAppComponent().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getString(R.string.materials));
        presenter.loadData();
    }

    @Override
    public void clearTabs() {
        // A fresh adapter on each load, so tabs from an earlier load do not pile up.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        todayIndex = null;
    }

    @Override
    public void addTab(FragmentWithDate fragmentWithDate, Integer todayIndex) {
        adapter.addFragment(fragmentWithDate.getFragment(), formatToTabDate(fragmentWithDate.getDate()));
        // A null argument keeps an earlier index, so the presenter can pass today's index on a
        // single tab. E.g. addTab(a, null), addTab(b, 1), addTab(c, null) leaves todayIndex at 1.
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
        // With one day or none the tab strip is hidden.
        binding.tabLayout.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoading(boolean loading) {
        binding.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The search field suggests the presentations with materials whose title holds the text; a
     * suggestion opens its presentation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search));
        // Starts without a cursor until the first showSuggestions. Only SUGGEST_COLUMN_TEXT_1 is
        // displayed, so every cursor passed in needs that column, plus the _id column a
        // CursorAdapter requires.
        suggestions = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0);
        searchView.setSuggestionsAdapter(suggestions);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change reaches the presenter, including the empty text when the field is cleared.
        presenter.search(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // false leaves the submit to the SearchView's default handling.
        return false;
    }

    @Override
    public void showSuggestions(Cursor cursor) {
        suggestions.changeCursor(cursor);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // false keeps the default behaviour when a suggestion is only focused.
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Column 0 is read as the presentation id, so the presenter's cursor must put the id
        // first. Returning true tells the SearchView the click is handled.
        Cursor cursor = suggestions.getCursor();
        cursor.moveToPosition(position);
        startActivity(new Intent(this, PresentationDetailsActivity.class)
                .putExtra("presentations", new PresentationsFromList(cursor.getInt(0))));
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) presenter.detachView();
        // changeCursor(null) closes the current suggestion cursor.
        if (suggestions != null) suggestions.changeCursor(null);
        super.onDestroy();
    }
}
