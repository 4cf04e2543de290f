/*
 * Drives a materials screen: it builds one tab per material date, looks up search suggestions and
 * stores the ids of ordered presentations in preferences. loadData starts two independent Rx
 * chains, one for the order ids and one for the tabs, whose fragments are built on background
 * threads and handed to the view on the main thread. The dates list is the shared state of the tab
 * chain: it is cleared when a load is subscribed and grows by one entry per tab. Every
 * subscription goes into one CompositeDisposable that detachView disposes.
 */
package app.ui.materials;

import com.cymevo.MyApplication;
import com.cymevo.models.FragmentWithDate;
import com.cymevo.models.OrderedPresentationIds;
import com.cymevo.models.wrappers.ObjectDataWrapper;
import com.cymevo.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.banner.PreferenceStore;

import fragments.MaterialsFragment;

import repository.AccountRepository;
import repository.BlockRepository;
import repository.MaterialRepository;
import repository.OrderRepository;

import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MaterialsPresenterImpl implements MaterialsPresenter, DateFormatter {
    /**
     * Last text given to search, returned unchanged by getSearchQuery; null until search is first
     * called.
     */
    private String searchQuery;
    /**
     * Dates of the current load in the order their tabs were built. clearTabs empties it and
     * toFragmentWithDate appends to it, so its size is the tab count and an index in it is a tab
     * position.
     */
    private List<String> dates = new ArrayList<>();
    private MaterialsView view;
    private PreferenceStore preferences;
    private MaterialRepository materialRepository;
    private BlockRepository blockRepository;
    private OrderRepository orderRepository;
    private AccountRepository accountRepository;
    /**
     * After detachView disposes this, RxJava disposes any subscription added later as soon as it
     * is added.
     */
    private final CompositeDisposable disposables;

    public MaterialsPresenterImpl(MaterialsView view, MaterialRepository materialRepository, PreferenceStore preferences,
                                  BlockRepository blockRepository, OrderRepository orderRepository,
                                  AccountRepository accountRepository) {
        this.view = view;
        this.preferences = preferences;
        this.materialRepository = materialRepository;
        this.blockRepository = blockRepository;
        this.orderRepository = orderRepository;
        this.accountRepository = accountRepository;
        disposables = new CompositeDisposable();
    }

    private MaybeSource<ObjectDataWrapper<OrderedPresentationIds>> loadOrders(Boolean allowed) {
        // The allowed flag only reaches this method after both filters in loadOrderedPresentations
        // have passed. The request is keyed by the stored user id, and it is turned into a Maybe
        // so that it fits flatMap on the Maybe chain.
        return orderRepository.getAllOrders(preferences.getUserId()).toMaybe();
    }

    private static boolean hasPresentationIds(ObjectDataWrapper wrapper) {
        // An empty id list is filtered out, so the ids already stored are not overwritten with an
        // empty list.
        return !((OrderedPresentationIds) wrapper.getData()).getPresentationIds().isEmpty();
    }

    private static List getPresentationIds(ObjectDataWrapper wrapper) {
        return ((OrderedPresentationIds) wrapper.getData()).getPresentationIds();
    }

    private Observable<FragmentWithDate> createFragment(String date) {
        // The count depends only on the material types in the current settings. The date is passed
        // through to toFragmentWithDate, which joins count and date into one FragmentWithDate.
        return blockRepository.getBlockCountByTypes(preferences.getSettings().getMaterialTypes()).toObservable().flatMap(count -> toFragmentWithDate(date, count));
    }

    private void loadOrderedPresentations() {
        // Single.just reads isAuthorized at once on the calling thread, before subscribeOn
        // applies. An unauthorized account or a false canLoadOrders ends the chain empty and sends
        // no request. With no observeOn, the ids are written to preferences on whatever thread the
        // result arrives on, and errors are only logged.
        disposables.add(Single.just(accountRepository.isAuthorized()).filter(Boolean::booleanValue).map(authorized -> canLoadOrders(authorized)).filter(Boolean::booleanValue).flatMap(allowed -> loadOrders(allowed))
                .subscribeOn(Schedulers.io()).filter(wrapper -> hasPresentationIds(wrapper)).map(wrapper -> getPresentationIds(wrapper)).subscribe(preferences::setOrderedPresentationIds, MyApplication::logException));
    }

    // Position of the date among the loaded tabs if it is today, otherwise null
    private Integer getTodayIndex(String date) {
        if (isTodayDatabaseString(date)) {
            // With dates [a, b, c] and b being today, this returns 1. addTab passes that index to
            // the view, and passes null for a and c.
            return dates.indexOf(date);
        }
        return null;
    }

    private ObservableSource<FragmentWithDate> toFragmentWithDate(String date, Integer blockCount) {
        // The date is appended before the fragment is built, so indexOf finds it. For the third
        // date of a load, the index is 2, and a blockCount of 0 gives false. A date string that is
        // already in the list keeps the index of its first entry.
        dates.add(date);
        return Observable.just(new FragmentWithDate(MaterialsFragment.newInstance(date, blockCount.intValue() > 0, dates.indexOf(date)), date));
    }

    private void showLoading(Disposable disposable) {
        view.setLoading(true);
    }

    private void clearTabs(Disposable disposable) {
        // Runs on subscribe, before any date is emitted, so both the list and the view's tabs
        // start empty on every load.
        dates.clear();
        view.clearTabs();
    }

    private void hideLoading() {
        view.setLoading(false);
    }

    private void updateTabCount() {
        // Counts every date added by the current load, because dates is cleared together with the
        // tabs when a load starts.
        view.setTabCount(dates.size());
    }

    private void addTab(FragmentWithDate fragmentWithDate) {
        view.addTab(fragmentWithDate, getTodayIndex(fragmentWithDate.getDate()));
    }

    private Boolean canLoadOrders(Boolean authorized) {
        return accountRepository.canLoadOrders();
    }

    @Override
    public void detachView() {
        view = null;
        // Ends every chain started by loadData and search.
        disposables.dispose();
    }

    @Override
    public void loadData() {
        // The two loads do not wait for each other: the order chain writes to preferences and
        // loadDates rebuilds the tabs.
        loadOrderedPresentations();
        loadDates();
    }

    @Override
    public void search(String searchQuery) {
        this.searchQuery = searchQuery;
        // The query is wrapped in % on both sides, so "abc" becomes "%abc%", the SQL LIKE form for
        // a match anywhere in a value. The lookup runs on the io scheduler and the Cursor is shown
        // on the main thread.
        disposables.add(Single.just("%" + searchQuery + "%").map(materialRepository::getAvailableSuggestions).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(view::showSuggestions, MyApplication::logException));
    }

    @Override
    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Both doOnSubscribe steps run on the subscribing thread before any date arrives: the first
     * shows the loader, the second clears the tabs and dates. On completion, the loader is hidden,
     * the view is told the tabs are loaded and the final count is set, in that order. An error is
     * only logged.
     */
    public void loadDates() {
        // Each date string becomes one tab through createFragment and toFragmentWithDate, which
        // also appends the date to dates. The block counts come on Room's threads, so the dates are
        // taken one after another to keep their order.
        disposables.add(materialRepository.getMaterialDates("%d.%m.%Y", preferences.getSettings().getMaterialTypes()).toFlowable().subscribeOn(Schedulers.io()).toObservable().concatMap(Observable::fromIterable).concatMap(date -> createFragment(date))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(disposable -> showLoading(disposable)).doOnSubscribe(disposable -> clearTabs(disposable)).doOnComplete(() -> hideLoading()).doOnComplete(view::onTabsLoaded)
                .doOnComplete(() -> updateTabCount()).subscribe(fragmentWithDate -> addTab(fragmentWithDate), MyApplication::logException));
    }

    /**
     * This override and each one below only calls the DateFormatter default of the same signature
     * through DateFormatter.super, so the behaviour is that of the interface.
     */
    @Override
    public String format(Date date, DateFormatter.Format format) {
        return DateFormatter.super.format(date, format);
    }

    @Override
    public String format(Date date, String pattern) {
        return DateFormatter.super.format(date, pattern);
    }

    @Override
    public String formatMillisToTimer(long millis) {
        return DateFormatter.super.formatMillisToTimer(millis);
    }

    @Override
    public Date formatToConferenceDate(String date) {
        return DateFormatter.super.formatToConferenceDate(date);
    }

    @Override
    public Date formatToDateFromDatabaseString(String date) {
        return DateFormatter.super.formatToDateFromDatabaseString(date);
    }

    @Override
    public String formatToDateShort(Date date) {
        return DateFormatter.super.formatToDateShort(date);
    }

    @Override
    public String formatToFullDate(String date) {
        return DateFormatter.super.formatToFullDate(date);
    }

    @Override
    public String formatToTabDate(String date) {
        return DateFormatter.super.formatToTabDate(date);
    }

    @Override
    public String formatToTime(Date date, PreferenceStore preferences) {
        return DateFormatter.super.formatToTime(date, preferences);
    }

    @Override
    public Date getCurrentTimeAsDate() {
        return DateFormatter.super.getCurrentTimeAsDate();
    }

    @Override
    public String getCurrentTimeAsString() {
        return DateFormatter.super.getCurrentTimeAsString();
    }

    @Override
    public long getCurrentTimeInMills() {
        return DateFormatter.super.getCurrentTimeInMills();
    }

    @Override
    public Date getDateFromString(String date, DateFormatter.Format format) {
        return DateFormatter.super.getDateFromString(date, format);
    }

    @Override
    public String getDateShort() {
        return DateFormatter.super.getDateShort();
    }

    @Override
    public String getEndTime(PreferenceStore preferences) {
        return DateFormatter.super.getEndTime(preferences);
    }

    @Override
    public Date getEndsAt() {
        return DateFormatter.super.getEndsAt();
    }

    @Override
    public String getStartTime(PreferenceStore preferences) {
        return DateFormatter.super.getStartTime(preferences);
    }

    @Override
    public Date getStartsAt() {
        return DateFormatter.super.getStartsAt();
    }

    @Override
    public long getTimeInMills(String date) {
        return DateFormatter.super.getTimeInMills(date);
    }

    @Override
    public boolean isSameDay(Calendar calendar, Calendar calendar1) {
        return DateFormatter.super.isSameDay(calendar, calendar1);
    }

    @Override
    public boolean isSameDay(Date date, Date date1) {
        return DateFormatter.super.isSameDay(date, date1);
    }

    @Override
    public boolean isSameYear(Calendar calendar, Calendar calendar1) {
        return DateFormatter.super.isSameYear(calendar, calendar1);
    }

    @Override
    public boolean isSameYear(Date date, Date date1) {
        return DateFormatter.super.isSameYear(date, date1);
    }

    @Override
    public boolean isToday(Date date) {
        return DateFormatter.super.isToday(date);
    }

    @Override
    public Boolean isTodayDatabaseString(String date) {
        return DateFormatter.super.isTodayDatabaseString(date);
    }
}
