package a3;

import android.view.View;

/**
 * A screen whose presentation rows can be added to or removed from the timeline.
 */
public interface TimelineView {

    /**
     * A row's timeline state changed; removed tells which way, poster whether it is a poster.
     */
    default void setFavoriteState(View view, boolean removed, Boolean poster) {
        onPosterToggled(view, removed, Boolean.TRUE.equals(poster));
    }

    default void onPresentationSelected(int presentationId, View view, boolean poster) {
    }

    default void onPosterToggled(View view, boolean removed, boolean poster) {
    }

    default void showError() {
    }

    default void hideLoading() {
    }
}
