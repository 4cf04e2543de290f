package q5;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.models.VotingEvent;
import com.cymevo.ui.activities.votingActivity.VotingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import adapters.RowAdapter;
import k5.FilterableFragment;

/**
 * The votings that are open (or closed), as they arrive, filtered by title; a row opens its
 * voting. Votings of the selection are marked.
 */
public class EventFragment extends Fragment implements FilterableFragment {
    private final List<VotingEvent> events = new ArrayList<>();
    private final Map<VotingEvent, String> infos = new HashMap<>();
    private final ArrayList<Integer> selection = new ArrayList<>();
    private final EventsAdapter adapter = new EventsAdapter();
    private String filterBy = "";
    private Boolean isAsc;
    private boolean isByFullName;

    public static EventFragment newInstance(boolean active) {
        EventFragment fragment = new EventFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("active", active);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A new list starts: the votings shown so far go.
     */
    public void start() {
        events.clear();
        infos.clear();
        refresh();
    }

    /**
     * Adds the voting, with info under its title, when it is as open as this page.
     */
    public void showEvent(VotingEvent event, String info) {
        if (event.isActive() != requireArguments().getBoolean("active")) return;
        events.add(event);
        infos.put(event, info);
        refresh();
    }

    /**
     * Shows the votings whose title holds filterBy (is it, by full name), by title ascending or
     * descending (in arrival order when isAsc is null).
     */
    @Override
    public void applyFilter(String filterBy, Boolean isAsc, Boolean isByFullName) {
        this.filterBy = filterBy == null ? "" : filterBy.toLowerCase(Locale.getDefault());
        this.isAsc = isAsc;
        this.isByFullName = Boolean.TRUE.equals(isByFullName);
        refresh();
    }

    @Override
    public void refresh() {
        List<VotingEvent> shown = new ArrayList<>();
        for (VotingEvent event : events) {
            String title = event.getTitle().toLowerCase(Locale.getDefault());
            if (isByFullName ? title.equals(filterBy) || filterBy.isEmpty() : title.contains(filterBy)) shown.add(event);
        }
        if (isAsc != null) shown.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()) * (isAsc ? 1 : -1));
        adapter.setItems(shown);
    }

    /**
     * The ids of the votings to mark.
     */
    @Override
    public void setSelection(ArrayList<Integer> selection) {
        this.selection.clear();
        this.selection.addAll(selection);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    private class EventsAdapter extends RowAdapter<VotingEvent> {

        EventsAdapter() {
            super(new ArrayList<>());
        }

        @Override
        protected void bind(Row row, VotingEvent event, int position) {
            row.setTexts(event.getTitle() + (selection.contains(event.getId()) ? " \u2713" : ""), infos.get(event));
            row.itemView.setOnClickListener(v -> startActivity(new Intent(getContext(), VotingActivity.class)
                    .putExtra("presentation_id", event.getPresentationId())));
        }
    }
}
