/*
 * A vertical block built in code from a tappable header, a loading spinner and a list of
 * recommendations. The first adapter given to setAdapter is installed on the list. Later calls
 * copy the new items into that installed adapter and replay a precomputed diff, so rows change in
 * place instead of the list resetting. Tapping the header asks a HomeView context to open the full
 * recommended list.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.navus.timm2021.R;
import r3.HomeView;
import t4.RecommendationsAdapter;

/**
 * The home screen's recommended presentations, with a link to all of them.
 */
public class RecommendationLayout extends LinearLayout {
    private final RecyclerView list;
    private final ProgressBar loader;

    public RecommendationLayout(Context context) {
        this(context, null);
    }

    public RecommendationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView header = new TextView(context);
        header.setText(R.string.ai_recommendations);
        header.setPadding(32, 32, 32, 8);
        header.setOnClickListener(v -> {
            // Does nothing when the context is not a HomeView.
            if (context instanceof HomeView) ((HomeView) context).openRecommendedList();
        });
        addView(header);
        loader = new ProgressBar(context);
        loader.setVisibility(GONE);
        addView(loader);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Nested scrolling is off so scrolling is left to an enclosing scroll container.
        list.setNestedScrollingEnabled(false);
        addView(list);
    }

    /**
     * A second list goes into the adapter already shown, with the changes the diff found.
     */
    public void setAdapter(RecommendationsAdapter adapter, DiffUtil.DiffResult diff) {
        // An installed RecommendationsAdapter is reused, so the incoming adapter object is only a
        // carrier for its items.
        if (list.getAdapter() instanceof RecommendationsAdapter) {
            RecommendationsAdapter shown = (RecommendationsAdapter) list.getAdapter();
            // The shown adapter's own list is emptied and refilled. The diff must therefore have
            // been computed between that list's old contents and the new items, or the positions
            // it dispatches will not match the rows.
            shown.getItems().clear();
            shown.getItems().addAll(adapter.getItems());
            diff.dispatchUpdatesTo(shown);
        } else {
            // On the first call the diff is not used, so it may be null there.
            list.setAdapter(adapter);
        }
    }

    public void showRecommendedLoader(boolean show) {
        loader.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
