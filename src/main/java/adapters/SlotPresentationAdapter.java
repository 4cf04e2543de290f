package adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.cymevo.models.Settings;
import com.cymevo.roomDatabase.models.TrackUserAction;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.customViews.MImageView;
import com.cymevo.utils.DateFormatter;

import java.util.List;

import a3.TimelineView;
import app.base.BaseActivity;

/**
 * Presentations with their time; the icon adds a presentation to the timeline (tags a poster) or
 * removes it. A tap on a row goes to clickListener with the row's position as the view's tag,
 * tracked as CLICKED from source when one is given.
 */
public class SlotPresentationAdapter extends RowAdapter<SlotPresentation> implements DateFormatter {
    private final Context context;
    private final TimelineView listener;
    private final View.OnClickListener clickListener;
    private final String source;
    private final Settings settings;

    public SlotPresentationAdapter(List<SlotPresentation> presentations, Context context, TimelineView listener,
                                   View.OnClickListener clickListener, String source, Settings settings) {
        super(presentations);
        this.context = context;
        this.listener = listener;
        this.clickListener = clickListener;
        this.source = source;
        this.settings = settings;
    }

    @Override
    protected void bind(Row row, SlotPresentation presentation, int position) {
        row.setTexts(presentation.getTitle(), format(formatToConferenceDate(presentation.getStartsAt()), Format.TIME)
                + " - " + format(formatToConferenceDate(presentation.getEndsAt()), Format.TIME));
        if (!TextUtils.isEmpty(settings.getColorPrimary())) row.subtitle.setTextColor(Color.parseColor(settings.getColorPrimary()));
        boolean poster = "Poster".equals(presentation.getBlockType());
        row.action.setVisibility(View.VISIBLE);
        row.action.setTag(presentation);
        setFavoriteState(row.action, presentation.isFavorite(), poster);
        row.action.setOnClickListener(v -> listener.onPresentationSelected(presentation.getId(), v, poster));
        if (clickListener == null) return;
        row.itemView.setTag(position);
        row.itemView.setOnClickListener(v -> {
            if (source != null && context instanceof BaseActivity) {
                ((BaseActivity<?>) context).trackUserAction(new TrackUserAction("CLICKED", String.valueOf(presentation.getId()), "Presentation", source));
            }
            clickListener.onClick(v);
        });
    }

    /**
     * Also keeps the row's item in step, so the icon stays right when the row is bound again.
     */
    public void setFavoriteState(MImageView view, boolean added, boolean poster) {
        view.setFavoritesIcon(added, poster);
        if (view.getTag() instanceof SlotPresentation) ((SlotPresentation) view.getTag()).favorite = added;
    }
}
