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
import java.util.Collections;

import adapters.RowAdapter;

/**
 * The votings that are open (or closed), as they arrive; a row opens its voting.
 */
public class EventFragment extends Fragment {
    private final EventsAdapter adapter = new EventsAdapter();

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
        adapter.setItems(new ArrayList<>());
        adapter.infos.clear();
    }

    /**
     * Adds the voting, with info under its title, when it is as open as this page.
     */
    public void showEvent(VotingEvent event, String info) {
        if (event.isActive() != requireArguments().getBoolean("active")) return;
        adapter.infos.add(info);
        adapter.addItems(Collections.singletonList(event));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    private class EventsAdapter extends RowAdapter<VotingEvent> {
        final ArrayList<String> infos = new ArrayList<>();

        EventsAdapter() {
            super(new ArrayList<>());
        }

        @Override
        protected void bind(Row row, VotingEvent event, int position) {
            row.setTexts(event.getTitle(), infos.get(position));
            row.itemView.setOnClickListener(v -> startActivity(new Intent(getContext(), VotingActivity.class)
                    .putExtra("presentation_id", event.getPresentationId())));
        }
    }
}
