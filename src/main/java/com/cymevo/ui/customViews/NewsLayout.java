/*
 * A vertical block built entirely in code from a tappable header, a loading spinner, a placeholder
 * text and a list, added in that order, so they appear top to bottom in that order. The spinner
 * and placeholder start hidden and are toggled by the two show methods, while setAdapter fills the
 * list. Tapping the header asks the hosting context to open the full news list if it implements
 * HomeView.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.navus.timm2021.R;
import r3.HomeView;
import t4.NewsAdapter;

/**
 * The home screen's latest news, with a link to all news.
 */
public class NewsLayout extends LinearLayout {
    private final RecyclerView list;
    private final ProgressBar loader;
    private final TextView comingView;

    public NewsLayout(Context context) {
        this(context, null);
    }

    public NewsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView header = new TextView(context);
        header.setText(R.string.news);
        // setPadding takes raw pixels, so this spacing is not scaled by screen density.
        header.setPadding(32, 32, 32, 8);
        header.setOnClickListener(v -> {
            // Does nothing when the context is not a HomeView.
            if (context instanceof HomeView) ((HomeView) context).openNewsList();
        });
        addView(header);
        loader = new ProgressBar(context);
        // GONE rather than INVISIBLE, so a hidden spinner takes no space above the list.
        loader.setVisibility(GONE);
        addView(loader);
        comingView = new TextView(context);
        comingView.setText(R.string.news_coming);
        comingView.setPadding(32, 8, 32, 8);
        comingView.setVisibility(GONE);
        addView(comingView);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Nested scrolling is off so the list does not scroll on its own and leaves scrolling to
        // an enclosing scroll container.
        list.setNestedScrollingEnabled(false);
        addView(list);
    }

    /**
     * Shown while there is no news yet.
     */
    public void setComingView(boolean show) {
        // GONE collapses the placeholder so the list moves up when it is hidden.
        comingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setAdapter(NewsAdapter adapter) {
        list.setAdapter(adapter);
    }

    public void showNewsLoader(boolean show) {
        loader.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
