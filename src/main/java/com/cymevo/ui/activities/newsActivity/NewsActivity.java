/*
 * Lists news from the local database on a single screen. onCreate reads the rows once with a page
 * query that has no limit, and each row shows the title and creation time and opens
 * NewsDetailsActivity with the whole News item as an extra. Nothing reloads afterwards, so news
 * saved later appear only when the screen opens again.
 */
package com.cymevo.ui.activities.newsActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.models.News;
import com.cymevo.ui.activities.newsDetails.NewsDetailsActivity;

import java.util.List;

import adapters.RowAdapter;
import app.base.BaseActivity;
import databinding.ActivityListBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * All news of the conference, newest first.
 */
public class NewsActivity extends BaseActivity<ActivityListBinding> {
    // SQLite reads a negative limit as none
    private static final int ALL = -1;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public Database database;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    protected void initViews() {
        getAppComponent().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getString(R.string.news));
        styleRefreshLayout(binding.content.swipeRefresh);
        // Offset 0 with no limit returns every row in the order the DAO's query gives.
        disposables.add(database.newsDao().getPage(ALL, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showNews, MyApplication::logException));
    }

    private void showNews(List<News> news) {
        binding.emptyText.setVisibility(news.isEmpty() ? View.VISIBLE : View.GONE);
        // Each delivery replaces the adapter; the empty text covers the case of no rows.
        binding.content.recyclerView.setAdapter(new RowAdapter<News>(news) {
            @Override
            protected void bind(Row row, News item, int position) {
                row.setTexts(item.getTitle(), item.getCreatedAt());
                // Each row's listener captures its own item, and putExtra passes the whole News
                // object to the details screen.
                row.itemView.setOnClickListener(v -> startActivity(new Intent(NewsActivity.this, NewsDetailsActivity.class)
                        .putExtra("news_data", item)));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disposed before super, so a late read does not reach a destroyed screen.
        disposables.dispose();
        super.onDestroy();
    }
}
