/*
 * Binds news items to rows showing the title, creation time and an optional thumbnail. Taps are
 * forwarded to the HomeView until release is called, and appendItems passes further items on to
 * addItems.
 */
package t4;

import android.view.View;

import com.cymevo.roomDatabase.models.News;

import java.util.List;

import adapters.RowAdapter;
import app.banner.GlideAccessor;
import io.navus.timm2021.R;
import r3.HomeView;

public class NewsAdapter extends RowAdapter<News> {
    private HomeView view;

    public NewsAdapter(List<News> news, HomeView view) {
        super(news);
        this.view = view;
    }

    public void appendItems(List<News> news) {
        addItems(news);
    }

    /**
     * Taps after release reach nobody.
     */
    public void release() {
        view = null;
    }

    @Override
    protected void bind(Row row, News news, int position) {
        row.setTexts(news.getTitle(), news.getCreatedAt());
        // The image is shown and loaded, with a placeholder, only when both a resource and its
        // thumbnail exist.
        if (news.getResource() != null && news.getResource().getThumbImage() != null) {
            row.image.setVisibility(View.VISIBLE);
            GlideAccessor.glideFor(row.itemView.getContext()).load(news.getResource().getThumbImage())
                    .placeholder(R.drawable.ic_placeholder_news).into(row.image);
        }
        // The view is checked at tap time rather than bind time, so rows bound before release also
        // stop forwarding taps.
        row.itemView.setOnClickListener(v -> {
            if (view != null) view.openNewsDetails(news);
        });
    }
}
