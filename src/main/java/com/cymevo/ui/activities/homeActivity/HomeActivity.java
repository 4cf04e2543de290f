/*
 * Drives the home screen: the activity serves as the view for an injected DataManager, showing the
 * title or banner, recommendations and news inside one container layout and starting the
 * background update service. Pull-to-refresh, results from the presentation details screen and
 * each resume hand work back to the DataManager. While resumed it listens on the event bus for
 * update events and offers an update snackbar. Leaving takes a second back press within three
 * seconds. Views are cached from the binding in onAfterBindings and collaborators are injected in
 * initViews.
 */
package com.cymevo.ui.activities.homeActivity;

import a3.EventListener;
import a3.ItemActionListener;
import a3.LifecycleListener;
import a3.Presenter;
import a3.TimelineView;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevo.MyApplication;
import com.cymevo.apiUtil.UpdateDataService;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.models.PropertySettings;
import com.cymevo.roomDatabase.models.News;
import com.cymevo.roomDatabase.models.TrackUserAction;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.landingHome.LandingActivity;
import com.cymevo.ui.activities.newsActivity.NewsActivity;
import com.cymevo.ui.activities.newsDetails.NewsDetailsActivity;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.activities.recommendedActivity.RecommendedActivity;
import com.cymevo.ui.activities.splashActivity.SplashActivity;
import com.cymevo.ui.customViews.AvatarView;
import com.cymevo.ui.customViews.ButtonLayout;
import com.cymevo.ui.customViews.NewsLayout;
import com.cymevo.ui.customViews.RecommendationLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import app.events.EventBus;
import app.events.EventSubscriber;

import e3.UpdateEvent;

import app.base.BaseActivity;

import io.navus.timm2021.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import k5.TabBar;

import r3.DataManager;
import r3.HomeView;

import t2.DaoModule;

import t4.NewsAdapter;
import t4.RecommendationsAdapter;

import app.banner.BannerController;
import app.banner.GlideAccessor;
import app.banner.HtmlFormatter;
import app.banner.IntentRouter;
import app.banner.TimelinePresenter;

import com.google.android.gms.tasks.Task;

import x4.ItemDiffer;

import y2.HomeActivityBinding;

public class HomeActivity extends BaseActivity<HomeActivityBinding> implements HomeView, LifecycleListener,
        SwipeRefreshLayout.OnRefreshListener,
        EventListener, TabBar.OnTabSelectedListener, ItemActionListener,
        TimelineView,
        Presenter,
        View.OnClickListener {

    @Inject
    EventBus eventBus;

    @Inject
    DataManager dataManager;

    @Inject
    BannerController adManager;

    @Inject
    TimelinePresenter navigator;

    /**
     * Cached from the binding in onAfterBindings; setupViews and the snackbars depend on these
     * being set first.
     */
    private AppBarLayout appBar;

    private SwipeRefreshLayout swipeRefresh;

    private TextView titleView;

    private LinearLayout recommendationsContainer;

    private ImageView logoView;

    private NewsAdapter newsAdapter;

    /**
     * Set by the first back press; a second press while it is still true leaves the app, and it is
     * cleared again three seconds later.
     */
    private boolean exitPressed = false;

    @Inject
    IntentRouter dialogs;

    private View contentView;

    /**
     * Follows onStart and onStop, so it is false while the activity is not visible;
     * startDataUpdate reads it.
     */
    private boolean inForeground = true;

    /**
     * Only used to compute the second argument handed to the recommendation layout with each new
     * adapter.
     */
    @Inject
    ItemDiffer recommendationsAdapter;

    /**
     * The popup banner is requested only once the DataManager reports ready; otherwise this resume
     * shows none.
     */
    private void showInterstitialIfReady(){
        if (!dataManager.isReady()) return;
        adManager.loadPopupBanner(this);
    }

    private void goToLauncher(){
        // Sends the user to the device home screen; onBackPressed pairs it with finishAffinity to
        // close the app's task.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
    }

    /**
     * Only logs when the completed task is successful. Nothing is logged otherwise.
     */
    private static void logFirebaseToken(@NonNull Task<String> task) {
        if (task.isSuccessful()) {
            MyApplication.log("firebase", HtmlFormatter.format(task.getResult(),"token missing!!!!"));
        }
    }

    private void openLanding(View view){
        startActivity(new Intent(this, LandingActivity.class));
    }

    private void resetExitFlag(){
        exitPressed = false;
    }

    /**
     * Takes a View so it can serve as a snackbar action; the splash screen is asked to reload data
     * for the current conference, and finish removes this screen so back does not return to it.
     */
    private void openSplashForUpdate(View view){
        startActivity(new Intent(this, SplashActivity.class)
                .putExtra("init_data", true)
                .putExtra("conference_id", prefs.getConferenceId()));
        finish();
    }

    // the back press has to be repeated within this delay to leave the app
    private void scheduleExitReset(){
        new Handler().postDelayed(this::resetExitFlag, 3000);
    }

    @Override
    public void onTabSelected(@Nullable Integer selected){
        TabBar.OnTabSelectedListener.super.onTabSelected(selected);
    }

    private void setupViews(){
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Content stays invisible, still taking its space, until all data downloads are recorded
        // as done.
        contentView.setVisibility(prefs.getAllDataDownloaded() ? View.VISIBLE : View.INVISIBLE);
        appBar.setEnabled(true);

        dataManager.loadInitialData();

        styleRefreshLayout(swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setEnabled(true);
    }


    @Override
    public void showNewEventSnackbar() {
        // setDuration overrides the indefinite length, so the snackbar stays for 9 seconds unless
        // the user acts on it or swipes it away.
        Snackbar snackbar = Snackbar.make(appBar, R.string.new_event, BaseTransientBottomBar.LENGTH_INDEFINITE)
                .setAction(R.string.switch_event, this::openLanding)
                .setDuration(9000)
                .addCallback(new Snackbar.Callback() {
                    // Runs on every dismissal, whether by the switch action, timeout or swipe, so
                    // the event id is added each time this snackbar goes away.
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        prefs.addEventId();
                    }
                });

        View snackView = snackbar.getView();
        TextView textView = snackView.findViewById(com.google.android.material.R.id.snackbar_text);
        // Raises the line limit to five so a long message is not cut short.
        textView.setMaxLines(5);

        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks home as the current navigation target; onBackPressed resets it to 0 on exit.
        prefs.setNavigationId(R.id.navigation_home);

        setupViews();

        // The token is requested on every creation and only logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(HomeActivity::logFirebaseToken);
    }

    @Override
    public void showRecommendations(List<SlotPresentation> recommendations) {
        // Does nothing when the container holds no recommendation layout; otherwise a fresh
        // adapter replaces any previous one each time a list arrives.
        if (getRecommendationLayout() == null) return;
        getRecommendationLayout().setAdapter(new RecommendationsAdapter(recommendations, this,
                this, null, "recommendations", prefs), recommendationsAdapter.calculate(recommendations, true));
    }

    @Override
    public void showNews(List<News> newsList) {
        NewsLayout newsLayout = getNewsLayout();
        if (newsLayout == null) return;
        // Replaces the previous adapter, which appendNews later adds to; an empty list switches
        // the layout to its coming view.
        newsAdapter = new NewsAdapter(newsList, this);
        newsLayout.setComingView(newsList.isEmpty());
        newsLayout.setAdapter(newsAdapter);
    }

    @Override
    protected void onDestroy() {
        // Both are released before the superclass teardown; either can be null if injection or the
        // first news list never happened.
        if (dataManager != null) dataManager.release();
        if (newsAdapter != null) newsAdapter.release();

        super.onDestroy();
    }

    @Override
    public void onDataRefreshed() {
        // Called by the swipe-refresh gesture; resume-time disposables are disposed before the
        // DataManager reloads.
        disposeResumeDisposables();
        dataManager.refreshData();
    }

    @Override
    public void onRecommendationClicked(PresentationsFromList presentationsFromList) {
        // The tracked id is the presentation id at the list's location index, e.g. ids [5, 9, 12]
        // with location 1 give "9"; the details screen is opened for a result handled in
        // onActivityResult.
        trackUserAction(new TrackUserAction("CLICKED", String.valueOf(presentationsFromList.getPresentationIds().get(presentationsFromList.getLocation())), "Presentation", "recommendation"));
        startActivityForResult(new Intent(this, PresentationDetailsActivity.class).
                putExtra("presentations", presentationsFromList).putExtra("from_block", true), PresentationDetailsActivity.REQUEST_CODE_DETAILS);
    }

    @Nullable
    @Override
    public RecommendationLayout getRecommendationLayout() {
        // Scans the container's children in order and returns the first recommendation layout, or
        // null when none has been added yet.
        for (int i = 0; i < recommendationsContainer.getChildCount(); i++) {
            View child = recommendationsContainer.getChildAt(i);
            if (child instanceof RecommendationLayout) {
                return (RecommendationLayout) child;
            }
        }
        return null;
    }

    @Override
    public void appendNews(List<News> newsList) {
        NewsLayout newsLayout = getNewsLayout();
        if (newsLayout == null) return;
        // News arriving before showNews has created an adapter is dropped.
        if (newsAdapter == null) return;
        newsLayout.setComingView(newsList.isEmpty());
        newsAdapter.appendItems(newsList);
    }

    @Override
    public Boolean hasRecommendationLayout() {
        return getRecommendationLayout() != null;
    }

    @Override
    public void openNewsDetails(News news) {
        startActivity(new Intent(this, NewsDetailsActivity.class)
                .putExtra("news_data", news));
    }

    @Override
    public void openNewsList() {
        startActivity(new Intent(this, NewsActivity.class));
    }

    @Override
    public void openRecommendedList() {
        startActivityForResult(new Intent(this, RecommendedActivity.class), PresentationDetailsActivity.REQUEST_CODE_DETAILS);
    }

    @Override
    public void showTitle(@NonNull String title) {
        // Title and logo are shown one at a time; showBanner does the reverse.
        titleView.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.GONE);

        titleView.setText(HtmlFormatter.format(prefs.getSettings().getHomeTitle(),title));
    }

    @Override
    public void showBanner(String url) {
        titleView.setVisibility(View.GONE);
        logoView.setVisibility(View.VISIBLE);

        GlideAccessor.glideForFragment(this)
                .load(url)
                .placeholder(R.drawable.ic_navus_placeholder)
                .dontAnimate()
                .into(binding.logo);
    }

    @Nullable
    @Override
    public NewsLayout getNewsLayout() {
        for (int i = 0; i < recommendationsContainer.getChildCount(); i++) {
            View child = recommendationsContainer.getChildAt(i);
            if (child instanceof NewsLayout) {
                return (NewsLayout) child;
            }
        }
        return null;
    }

    @Override
    public void hideRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void showDialog2(String filter, String section) {
        dialogs.navigateTo(filter, section, this);
    }

    @Override
    public void showRecommendedLoader(boolean show) {
        if (getRecommendationLayout() == null) return;
        getRecommendationLayout().showRecommendedLoader(show);
    }

    @Override
    public void openSchedule(){
        dialogs.navigateTo("program", getString(R.string.program), this);
    }

    @Override
    public void onItemAction(int actionId, View view, boolean alternative) {
        navigator.loadTimelineStatus(this, actionId, view, alternative, dataManager.getSession());
    }

    @Override
    public void refreshContent() {
        navigator.syncRemovedEntries(null, dataManager.getSession());
    }

    public void showUpdateSnackbar(){
        Snackbar snackbar = Snackbar.make(appBar, R.string.update_available, BaseTransientBottomBar.LENGTH_LONG)
                .setAction(R.string.update, this::openSplashForUpdate);
        snackbar.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the subscription made in onResume, which subscribes again on the next resume.
        eventBus.unsubscribeAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindUserAvatar(getAvatarView());
        showInterstitialIfReady();
        dataManager.onResume();
        dataManager.onAfterResume();

        eventBus.subscribe(UpdateEvent.class, new EventSubscriber<UpdateEvent>() {
            @Override
            public void onEvent(UpdateEvent event) {
                // Only events of the update type show the snackbar; any other type is ignored
                // here.
                if (event.getType().equals(UpdateEvent.UPDATE_TYPE))
                    showUpdateSnackbar();
            }
        });

        // While a forced update is pending, the snackbar is posted 400 ms after every resume
        // through the app bar's message queue.
        if (!prefs.getForceUpdate()) return;
        appBar.postDelayed(this::showUpdateSnackbar, 400);
    }

    @Override
    protected void onStart() {
        inForeground = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        inForeground = false;
        super.onStop();
    }

    @Override
    public void showNewsLoader(boolean show) {
        if (getNewsLayout() == null) return;
        getNewsLayout().showNewsLoader(show);
    }

    @Override
    public Boolean hasNewsLayout() {
        return getNewsLayout() != null;
    }

    @Override
    protected void onAfterBindings() {
        appBar = binding.appBar;
        swipeRefresh = binding.content.swipeRefresh;
        titleView = binding.title;
        recommendationsContainer = binding.content.container;
        logoView = binding.logo;
        contentView = binding.contentView;
    }

    @Override
    public void startDataUpdate() {
        // from Android O on, the service is only started while the activity is in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !inForeground) return;
        // The DataManager is marked as updating before the service is started.
        dataManager.setUpdating(true);
        Intent intent = new Intent(this, UpdateDataService.class);
        intent.putExtra("caller","main");
        startService(intent);
    }

    @Override
    public AvatarView getAvatarView() {
        return binding.header.avatar;
    }

    @Override
    public void addNewsViews(List<View> views) {
        // New views go after any already in the container; the DataManager is told only once all
        // of them are added.
        for (View view : views) {
            recommendationsContainer.addView(view);
            recommendationsContainer.invalidate();
        }
        dataManager.notifyViewsAdded();
        dataManager.updateLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful detail results that carry data are handled.
        if (requestCode == PresentationDetailsActivity.REQUEST_CODE_DETAILS && data != null && resultCode == RESULT_OK) {
            ArrayList<Integer> presentationsId = data.getIntegerArrayListExtra("presentation_ds");
            // An empty id list means nothing changed; a missing list still triggers a reload of
            // recommendations.
            if (presentationsId != null && presentationsId.isEmpty()) return;
            dataManager.onRecommendationsChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Second press within the three-second window: go to the device home screen, finish every
        // activity of this task and clear the stored navigation id.
        if (exitPressed){
            goToLauncher();
            finishAffinity();
            prefs.setNavigationId(0);
        }
        else {
            // First press arms the flag, shows a hint and schedules the reset.
            exitPressed = true;
            Snackbar.make(appBar,R.string.exit_back, BaseTransientBottomBar.LENGTH_SHORT).show();
            scheduleExitReset();
        }
    }

    @Override
    public void onViewStateChanged(View view, boolean touched, boolean selected) {
        LifecycleListener.super.onViewStateChanged(view, touched, selected);
    }

    @Override
    public void onClick(View view) {
        // Only views inside a ButtonLayout are handled, and their tag must hold the
        // PropertySettings describing the action.
        if (view != null && view.getParent() instanceof ButtonLayout){
                dialogs.handleSettingsAction((PropertySettings) view.getTag() ,this);
            }
    }

    @Override
    protected void initViews() {
        // The DaoModule gets this activity; the injected fields stay null until this runs.
        getAppComponent().homeComponent()
                .module(new DaoModule(this))
                .inject(this);
    }

    @Override public void onPermissionsGranted() {
        LifecycleListener.super.onPermissionsGranted();
    }

    @Override
    public void onLocationChanged() {
        LifecycleListener.super.onLocationChanged();
    }

    @Override
    protected boolean shouldHideNavigation() { return false; }

    /**
     * The activity hands itself out as click listener, presenter and event listener.
     */
    @Override
    public View.OnClickListener getClickListener() {
        return this;
    }

    @Override
    public Presenter getPresenter() {
        return this;
    }

    @Override
    public EventListener getEventListener() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }
}
