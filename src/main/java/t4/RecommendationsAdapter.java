/*
 * Binds recommended presentations to rows with a title, a block title and a favorite toggle. The
 * action icon sends HomeView the presentation id and a poster flag, which comes from the block
 * type. A tap on the row hands over every listed id plus the tapped position.
 */
package t4;

import android.content.Context;
import android.view.View;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.pojo.SlotPresentation;

import java.util.ArrayList;
import java.util.List;

import adapters.RowAdapter;
import app.banner.PreferenceStore;
import r3.HomeView;

/**
 * Recommended presentations: a tap opens them (the tapped one first shown), the icon toggles the
 * timeline.
 */
public class RecommendationsAdapter extends RowAdapter<SlotPresentation> {
    private final HomeView view;

    public RecommendationsAdapter(List<SlotPresentation> presentations, Context context, HomeView view,
                                  View.OnClickListener moreListener, String source, PreferenceStore prefs) {
        super(presentations);
        this.view = view;
    }

    @Override
    protected void bind(Row row, SlotPresentation presentation, int position) {
        row.setTexts(presentation.getTitle(), presentation.getBlockTitle());
        boolean poster = "Poster".equals(presentation.getBlockType());
        row.action.setVisibility(View.VISIBLE);
        row.action.setFavoritesIcon(presentation.isFavorite(), poster);
        row.action.setOnClickListener(v -> view.onItemAction(presentation.getId(), v, poster));
        // getAdapterPosition is read at tap time, so it follows inserts and moves made after
        // binding. With ids [4, 9, 2] and the middle row tapped, the view receives those ids and
        // position 1.
        row.itemView.setOnClickListener(v -> view.onRecommendationClicked(new PresentationsFromList(ids(), row.getAdapterPosition())));
    }

    /**
     * Built anew on each tap from the adapter's current items, in item order.
     */
    private ArrayList<Integer> ids() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (SlotPresentation presentation : items) ids.add(presentation.getId());
        return ids;
    }
}
