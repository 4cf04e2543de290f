/*
 * Lists delegates that the injected presenter loads and hands back through showDelegates, with a
 * toolbar search that filters the adapter as the user types. Tapping a delegate opens
 * DelegateDetailsActivity with the Delegate as the "delegate" extra. Opening the search view
 * clears the toolbar's scroll flags so it stays pinned, and closing it restores scroll,
 * enter-always and snap. onCreate uses the presenter right after super.onCreate, so injection in
 * initViews must already have run, and the presenter is detached in onDestroy.
 */
package com.cymevo.ui.activities.delegatesListActivity;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;

import app.banner.HtmlFormatter;
import app.base.BaseActivity;

import com.cymevo.roomDatabase.models.Delegate;
import com.cymevo.ui.activities.delegateDetailsActivity.DelegateDetailsActivity;
import com.google.android.material.appbar.AppBarLayout;

import io.navus.timm2021.R;

import listeners.DelegateClickListener;

import delegates.DelegatesPresenter;
import delegates.DelegatesView;

import modules.DelegatesModule;

import delegatelist.DelegatesAdapter;

import bindings.ActivityDelegatesBinding;

import java.util.List;

public class DelegatesActivity extends BaseActivity<ActivityDelegatesBinding> implements DelegatesView,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private AppBarLayout.LayoutParams appBarParams;
    private DelegatesAdapter adapter;

    DelegatesPresenter presenter;

    @Override
    public boolean onQueryTextChange(String newText) {
        // Text typed before the first showDelegates call is dropped, because there is no adapter
        // to filter yet.
        if (adapter != null)
            adapter.filter(newText);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView's default behaviour. Filtering
        // already happens on each text change.
        return false;
    }

    @Override
    public void showDelegates(List<Delegate> delegates) {
        // Each call builds a new adapter and replaces the one the search filter uses.
        adapter = new DelegatesAdapter(delegates, new DelegateClickListener() {
            @Override
            public void onDelegateClick(Delegate delegate) {
                startActivity(new Intent(DelegatesActivity.this, DelegateDetailsActivity.class)
                        .putExtra("delegate", delegate));
            }

            @Override
            public void onClick(View v) {
                DelegateClickListener.super.onClick(v);
            }
        });
        binding.content.recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onClose() {
        appBarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        return false;
    }

    @Override
    public void onClick(View v) {
        appBarParams.setScrollFlags(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getToolbar() != null) {
            appBarParams = (AppBarLayout.LayoutParams) getToolbar().getLayoutParams();
            setTitleAsync(HtmlFormatter.format(prefs.getSettings().getDelegatesTitle(), ""));
        }
        presenter.getDelegates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.search, menu);

        // Wires this activity as the query, close and open listener of the search action view. It
        // is the only place those three callbacks are connected.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search));
        LinearLayout linearLayout1 = (LinearLayout) searchView.findViewById(androidx.appcompat.R.id.search_bar);
        linearLayout1.setLayoutTransition(new LayoutTransition());

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSearchClickListener(this);
        // Integer.MAX_VALUE lets the expanded search field take the whole toolbar width instead of
        // SearchView's default cap.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        return true;
    }

    @Override
    protected void onAfterBindings() {

    }

    @Override
    protected void onDestroy() {
        // Detaches before super.onDestroy, so the presenter stops calling back into a view that is
        // being torn down.
        presenter.detach();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        getAppComponent().delegatesComponent()
                .plus(new DelegatesModule(this))
                .inject(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_delegates;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }
}
