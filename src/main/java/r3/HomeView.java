/*
 * Declares what a presenter needs from the home screen: its title or banner, the home item views,
 * the recommendation and news lists with their loaders, refresh and update controls, and
 * navigation to presentations, news, the schedule and dialogs. A swipe refresh from
 * SwipeRefreshLayout reaches onDataRefreshed through the default onRefresh.
 */
package r3;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.models.News;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.customViews.AvatarView;
import com.cymevo.ui.customViews.NewsLayout;
import com.cymevo.ui.customViews.RecommendationLayout;

import java.util.List;

import a3.EventListener;
import a3.ItemActionListener;
import a3.Presenter;

/**
 * The conference's home screen.
 */
public interface HomeView extends SwipeRefreshLayout.OnRefreshListener, ItemActionListener {

    @Override
    default void onRefresh() {
        onDataRefreshed();
    }

    void onDataRefreshed();

    void showTitle(String title);

    void showBanner(String url);

    /**
     * Receives one view per home item, in the order the settings list them.
     */
    void addNewsViews(List<View> views);

    RecommendationLayout getRecommendationLayout();

    Boolean hasRecommendationLayout();

    void showRecommendations(List<SlotPresentation> recommendations);

    void showRecommendedLoader(boolean show);

    void onRecommendationClicked(PresentationsFromList presentations);

    void openRecommendedList();

    NewsLayout getNewsLayout();

    Boolean hasNewsLayout();

    void showNews(List<News> news);

    /**
     * Adds a later page after the news already shown, where showNews replaces them.
     */
    void appendNews(List<News> news);

    void showNewsLoader(boolean show);

    void openNewsDetails(News news);

    void openNewsList();

    void showNewEventSnackbar();

    void hideRefreshing();

    void refreshContent();

    void startDataUpdate();

    void showDialog2(String type, String title);

    void openSchedule();

    AvatarView getAvatarView();

    View.OnClickListener getClickListener();

    Presenter getPresenter();

    EventListener getEventListener();
}
