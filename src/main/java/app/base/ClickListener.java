package app.base;

import com.cymevo.roomDatabase.models.Event;

import app.contract.ContextProvider;
import listeners.ViewClickListener;
import retrofit2.Response;

/**
 * What a screen offers to the helpers and presenters working for it.
 */
public interface ClickListener extends ViewClickListener, ContextProvider {

    void showError(String text);

    void showDialog(String title, String text);

    void showInfoDialog(String text);

    /**
     * Starts the beacon SDK once a conference is being scanned.
     */
    void startBeacons();

    void onApiError(Response<?> response);

    void onError(Throwable throwable);

    void onEventClicked(Event event);
}
