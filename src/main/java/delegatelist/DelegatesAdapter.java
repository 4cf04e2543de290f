/*
 * Shows delegates as rows with name, institution and a round avatar, and narrows them by a text
 * query. It keeps its own copy of the starting list, so each filter searches every delegate, and
 * it passes a tapped delegate to the listener.
 */
package delegatelist;

import android.view.View;

import com.cymevo.roomDatabase.models.Delegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import adapters.RowAdapter;
import app.banner.GlideAccessor;
import io.navus.timm2021.R;
import listeners.DelegateClickListener;

/**
 * Delegates, filtered by name or institution.
 */
public class DelegatesAdapter extends RowAdapter<Delegate> {
    private final List<Delegate> all;
    private final DelegateClickListener listener;

    public DelegatesAdapter(List<Delegate> delegates, DelegateClickListener listener) {
        super(delegates);
        this.all = new ArrayList<>(delegates);
        this.listener = listener;
    }

    public void filter(String text) {
        // Matching is a case-insensitive substring test on name or institution, e.g. "uni" keeps a
        // delegate from "University"; null or empty text keeps every delegate whose name or
        // institution is non-null.
        String query = text == null ? "" : text.toLowerCase(Locale.getDefault());
        List<Delegate> found = new ArrayList<>();
        for (Delegate delegate : all) {
            if (contains(delegate.getName(), query) || contains(delegate.getInstitution(), query)) found.add(delegate);
        }
        setItems(found);
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(query);
    }

    @Override
    protected void bind(Row row, Delegate delegate, int position) {
        row.setTexts(delegate.getName(), delegate.getInstitution());
        row.itemView.setOnClickListener(v -> listener.onDelegateClick(delegate));
        row.image.setVisibility(View.VISIBLE);
        // The speaker placeholder shows while the image loads, and circleCrop makes the avatar
        // round.
        GlideAccessor.glideFor(row.itemView.getContext()).load(delegate.getImageUrl())
                .placeholder(R.drawable.ic_speaker_avatar).circleCrop().into(row.image);
    }
}
