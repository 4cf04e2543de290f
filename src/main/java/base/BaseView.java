/*
 * Default display helpers for views: errors and notices go to a short toast, snackbars attach to
 * the activity's content view, and the remaining hooks do nothing unless overridden.
 */
package base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.cymevo.roomDatabase.models.Event;
import com.cymevo.ui.customViews.AvatarView;
import com.google.android.material.snackbar.Snackbar;

import listeners.ViewClickListener;
import retrofit2.Response;

/**
 * What every presenter's view can show; by default through toasts and snackbars.
 */
public interface BaseView extends ViewClickListener {

    Context getContext();

    default void showError(Throwable throwable) {
        // Falls back to toString when the throwable has no localized message, so the toast never
        // gets null text.
        showToast(throwable.getLocalizedMessage() == null ? throwable.toString() : throwable.getLocalizedMessage());
    }

    default void showNotice(Response<?> notice) {
        showToast(notice.message());
    }

    default void showToast(String message) {
        // Without a context, for example in a detached fragment, no toast is shown at all.
        if (getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    default void showSnackbar(String message) {
        // Only an Activity context has a content view to anchor the snackbar; any other context
        // shows nothing.
        if (getContext() instanceof Activity) {
            Snackbar.make(((Activity) getContext()).findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
        }
    }

    default AvatarView getAvatarView() {
        return null;
    }

    default void showDetails(String id, String status) {
    }

    default void hideProgress() {
    }

    default void onEventOpened(Event event) {
    }
}
