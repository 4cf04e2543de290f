package myevents;

import com.cymevo.roomDatabase.models.Event;

import java.util.List;

/**
 * A screen listing events, as its presenter and its list see it.
 */
public interface EventClickListener {

    void onEventClicked(Event event);

    void showEvents(List<Event> events);

    void setLoading(Boolean loading);

    void onError(Throwable throwable);
}
