/*
 * Builds divider decorations for RecyclerViews, using the context given at construction.
 */
package decorations;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.roomDatabase.pojo.SlotPresentation;

import java.util.List;

/**
 * Separates the rows of presentation lists.
 */
public class DecorationFactory {
    private final Context context;

    public DecorationFactory(Context context) {
        this.context = context;
    }

    public RecyclerView.ItemDecoration createDecoration(List<SlotPresentation> presentations, boolean horizontal) {
        // true gives HORIZONTAL dividers, for lists laid out sideways; false gives VERTICAL ones.
        return new DividerItemDecoration(context, horizontal ? DividerItemDecoration.HORIZONTAL : DividerItemDecoration.VERTICAL);
    }
}
