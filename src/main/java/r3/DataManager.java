package r3;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.cymevo.MyApplication;
import com.cymevo.models.PageItem;
import com.cymevo.models.PresentationId;
import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.roomDatabase.dao.NewsDao;
import com.cymevo.roomDatabase.dao.PresentationDao;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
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
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Fills the home screen from the stored conference: its title or logo, then one view per home
 * item of the settings (recommendations, news, buttons), and keeps them up to date.
 */
public class DataManager {
    static final int NEWS_PAGE = 10;
    // how long stored recommendations and the last update check (which brings the news) count as
    // recent, and how often the popup banner may show
    static final long REFRESH_INTERVAL = DateUtils.HOUR_IN_MILLIS;
    static final long POPUP_INTERVAL = DateUtils.HOUR_IN_MILLIS;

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
    // news shown so far; -1 once the last page is in
    private int newsShown;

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
     * Whether the home items are in place and the popup banner is due again.
     */
    public boolean isReady() {
        return ready && System.currentTimeMillis() - prefs.getTimeOfPopupBanner() >= POPUP_INTERVAL;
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
                // a section opens one of the app's own screens (IntentRouter.navigateTo); any other
                // button is a settings action, which the view's click listener runs
                button.setOnClickListener("section".equals(item.getType())
                        ? v -> view.showDialog2(item.getProperties().getType(), item.getProperties().getTitle())
                        : view.getClickListener());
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
     * The next page of news comes when the home screen is scrolled to its end.
     */
    public void updateLayout() {
        if (!view.hasNewsLayout()) return;
        for (ViewParent parent = view.getNewsLayout().getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof NestedScrollView) {
                ((NestedScrollView) parent).setOnScrollChangeListener((NestedScrollView v, int x, int y, int oldX, int oldY) -> {
                    if (!v.canScrollVertically(1)) loadMoreNews();
                });
                return;
            }
        }
    }

    /**
     * Fetched again once the stored ones are old or the timeline changed; stored ones are shown
     * when the backend cannot be reached.
     */
    private void loadRecommendations() {
        if (!view.hasRecommendationLayout()) return;
        view.showRecommendedLoader(true);
        Single<List<SlotPresentation>> stored = Single.defer(() -> presentationDao.getByIds(prefs.getRecommendations()));
        Single<List<SlotPresentation>> recommendations = stored;
        if (System.currentTimeMillis() - prefs.getTimeOfRecommendation() >= REFRESH_INTERVAL || prefs.getRecommendations().isEmpty()) {
            recommendations = conferenceService.getRecommendations(prefs.getConferenceId())
                    .map(wrapper -> {
                        List<Integer> ids = new ArrayList<>();
                        for (PresentationId id : wrapper.getData()) ids.add(id.getPresentationId());
                        return ids;
                    })
                    .flatMap(presentationDao::getByIds)
                    .doOnSuccess(prefs::setRecommendations)
                    .onErrorResumeNext(e -> {
                        MyApplication.logException(e);
                        return stored;
                    });
        }
        session.add(recommendations
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presentations -> {
                    if (view == null) return;
                    view.showRecommendedLoader(false);
                    view.showRecommendations(presentations);
                }, e -> {
                    if (view != null) view.showRecommendedLoader(false);
                    MyApplication.logException(e);
                }));
    }

    /**
     * The first page of news, newest first.
     */
    private void loadNews() {
        if (!view.hasNewsLayout()) return;
        newsPending = true;
        view.showNewsLoader(true);
        session.add(newsDao.getPage(NEWS_PAGE, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(news -> {
                    newsPending = false;
                    newsShown = news.size() < NEWS_PAGE ? -1 : news.size();
                    if (view == null) return;
                    view.showNewsLoader(false);
                    view.showNews(news);
                }, MyApplication::logException));
    }

    private void loadMoreNews() {
        if (newsPending || newsShown < 0 || view == null) return;
        newsPending = true;
        view.showNewsLoader(true);
        session.add(newsDao.getPage(NEWS_PAGE, newsShown)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(news -> {
                    newsPending = false;
                    newsShown = news.size() < NEWS_PAGE ? -1 : newsShown + news.size();
                    if (view == null) return;
                    view.showNewsLoader(false);
                    view.appendNews(news);
                }, MyApplication::logException));
    }

    /**
     * Pull to refresh: the stored conference is updated and the recommendations asked for again,
     * then the items are read again.
     */
    public void refreshData() {
        prefs.resetRecommendationTime();
        view.startDataUpdate();
    }

    /**
     * The timeline changed, so the backend recommends anew.
     */
    public void onRecommendationsChanged() {
        prefs.resetRecommendationTime();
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
                if (view == null || !"main".equals(event.getCaller()) || UpdateEvent.PROGRESS_TYPE.equals(event.getType())) return;
                updating = false;
                view.hideRefreshing();
                if (!UpdateEvent.UPDATED_TYPE.equals(event.getType())) return;
                prefs.markNewsTime();
                view.refreshContent();
                loadRecommendations();
                loadNews();
            }
        });
    }

    /**
     * Asks the backend for changes when the last check is old, and tells about a new event.
     */
    public void onAfterResume() {
        if (prefs.isEventPending()) view.showNewEventSnackbar();
        if (!updating && System.currentTimeMillis() - prefs.getTimeOfNews() >= REFRESH_INTERVAL) view.startDataUpdate();
    }

    public void release() {
        session.dispose();
        view = null;
    }
}
