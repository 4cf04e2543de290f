package r3;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cymevo.MyApplication;
import com.cymevo.models.PageItem;
import com.cymevo.models.PresentationId;
import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.roomDatabase.dao.NewsDao;
import com.cymevo.roomDatabase.dao.PresentationDao;
import com.cymevo.ui.customViews.ButtonLayout;
import com.cymevo.ui.customViews.MMaterialOutlineButton;
import com.cymevo.ui.customViews.NewsLayout;
import com.cymevo.ui.customViews.RecommendationLayout;

import java.util.ArrayList;
import java.util.List;

import app.banner.PreferenceStore;
import app.events.EventBus;
import app.events.EventSubscriber;
import e3.UpdateEvent;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Fills the home screen from the stored conference: its title or logo, then one view per home
 * item of the settings (recommendations, news, buttons), and keeps them up to date.
 */
public class DataManager {
    static final int NEWS_PAGE = 10;

    private HomeView view;
    private final Context context;
    private final PreferenceStore prefs;
    private final ConferenceService conferenceService;
    private final PresentationDao presentationDao;
    private final NewsDao newsDao;
    private final EventBus eventBus;
    private CompositeDisposable session = new CompositeDisposable();
    private boolean ready;
    private boolean updating;
    private boolean newsPending;

    public DataManager(HomeView view, Context context, PreferenceStore prefs, ConferenceService conferenceService,
                       PresentationDao presentationDao, NewsDao newsDao, EventBus eventBus) {
        this.view = view;
        this.context = context;
        this.prefs = prefs;
        this.conferenceService = conferenceService;
        this.presentationDao = presentationDao;
        this.newsDao = newsDao;
        this.eventBus = eventBus;
    }

    /**
     * Whether the home items are in place.
     */
    public boolean isReady() {
        return ready;
    }

    public void loadInitialData() {
        if (!TextUtils.isEmpty(prefs.getSettings().getHomeLogo())) view.showBanner(prefs.getSettings().getHomeLogo());
        else view.showTitle(prefs.getEventName());
        List<View> views = new ArrayList<>();
        List<PageItem> items = prefs.getSettings().getHomeItems();
        if (items != null) {
            for (PageItem item : items) views.add(createView(item));
        }
        view.addNewsViews(views);
    }

    private View createView(PageItem item) {
        switch (item.getType()) {
            case "recommendations":
                return new RecommendationLayout(context);
            case "news":
                return new NewsLayout(context);
            default:
                ButtonLayout layout = new ButtonLayout(context);
                Button button = new MMaterialOutlineButton(context);
                button.setText(item.getProperties().getTitle());
                button.setTag(item.getProperties());
                button.setOnClickListener(view.getClickListener());
                layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                return layout;
        }
    }

    public void notifyViewsAdded() {
        ready = true;
        loadRecommendations();
        loadNews();
    }

    /**
     * Items still loading show their loaders.
     */
    public void updateLayout() {
        view.showNewsLoader2(newsPending);
    }

    private void loadRecommendations() {
        if (!view.hasRecommendationLayout()) return;
        view.showRecommendedLoader2(true);
        session.add(conferenceService.getRecommendations(prefs.getConferenceId())
                .map(wrapper -> {
                    List<Integer> ids = new ArrayList<>();
                    for (PresentationId id : wrapper.getData()) ids.add(id.getPresentationId());
                    return ids;
                })
                .flatMap(presentationDao::getByIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presentations -> {
                    prefs.setRecommendations(presentations);
                    view.showRecommendedLoader2(false);
                    view.showRecommendations(presentations);
                }, e -> {
                    view.showRecommendedLoader2(false);
                    MyApplication.logException(e);
                }));
    }

    private void loadNews() {
        if (!view.hasNewsLayout()) return;
        newsPending = true;
        view.showNewsLoader2(true);
        session.add(newsDao.getPage(NEWS_PAGE, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(news -> {
                    newsPending = false;
                    view.showNewsLoader2(false);
                    view.showNews(news);
                }, MyApplication::logException));
    }

    /**
     * Pull to refresh: the stored conference is updated, then the items are read again.
     */
    public void refreshData() {
        view.startDataUpdate();
    }

    public void onRecommendationsChanged() {
        loadRecommendations();
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public CompositeDisposable getSession() {
        if (session.isDisposed()) session = new CompositeDisposable();
        return session;
    }

    /**
     * Hears how the home screen's updates end; subscriptions end on every pause.
     */
    public void onResume() {
        eventBus.subscribe(UpdateEvent.class, new EventSubscriber<UpdateEvent>() {
            @Override
            public void onEvent(UpdateEvent event) {
                if (view == null || !"main".equals(event.getCaller())) return;
                if (UpdateEvent.UPDATED_TYPE.equals(event.getType()) || UpdateEvent.ERROR_TYPE.equals(event.getType())) {
                    updating = false;
                    view.hideRefreshing();
                    view.refreshContent();
                    loadRecommendations();
                    loadNews();
                }
            }
        });
    }

    /**
     * Asks the backend for changes once the screen is showing, and tells about a new event.
     */
    public void onAfterResume() {
        if (prefs.isEventPending()) view.showNewEventSnackbar();
        if (!updating) view.startDataUpdate();
    }

    public void release() {
        session.dispose();
        view = null;
    }
}
