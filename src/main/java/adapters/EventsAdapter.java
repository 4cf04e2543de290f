/*
 * Shows each event as its name over its venue and passes a tapped row's event to the
 * EventClickListener.
 */
package adapters;

import com.cymevo.roomDatabase.models.Event;

import java.util.List;

import myevents.EventClickListener;

public class EventsAdapter extends RowAdapter<Event> {
    private final EventClickListener listener;

    public EventsAdapter(List<Event> events, EventClickListener listener) {
        super(events);
        this.listener = listener;
    }

    @Override
    protected void bind(Row row, Event event, int position) {
        row.setTexts(event.getName(), event.getVenue());
        // RowAdapter clears click listeners before each bind, so only this one is set on the row.
        row.itemView.setOnClickListener(v -> listener.onEventClicked(event));
    }
}
