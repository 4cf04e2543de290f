package adapters;

import android.content.Context;
import android.view.View;

import com.cymevo.models.Settings;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.customViews.MImageView;
import com.cymevo.utils.DateFormatter;

import java.util.List;

import a3.TimelineView;

/**
 * The presentations of a block; the icon adds a presentation to the timeline or removes it.
 */
public class SlotPresentationAdapter extends RowAdapter<SlotPresentation> implements DateFormatter {
    private final TimelineView listener;

    public SlotPresentationAdapter(List<SlotPresentation> presentations, Context context, TimelineView listener,
                                   View.OnClickListener clickListener, String source, Settings settings) {
        super(presentations);
        this.listener = listener;
    }

    @Override
    protected void bind(Row row, SlotPresentation presentation, int position) {
        row.setTexts(presentation.getTitle(), format(formatToConferenceDate(presentation.getStartsAt()), Format.TIME));
        boolean poster = "Poster".equals(presentation.getBlockType());
        row.action.setVisibility(View.VISIBLE);
        setFavoriteState(row.action, presentation.isFavorite(), poster);
        row.action.setOnClickListener(v -> listener.onPresentationSelected(presentation.getId(), v, poster));
    }

    public void setFavoriteState(MImageView view, boolean added, boolean poster) {
        view.setFavoritesIcon(added, poster);
    }
}
