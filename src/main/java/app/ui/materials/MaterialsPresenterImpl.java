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

import helpers.DateFormatterDefaults;

import repository.AccountRepository;
import repository.BlockRepository;
import repository.MaterialRepository;
import repository.OrderRepository;

import uc.k_2;
import uc.n_2;
import uc.q_2;

import xc.b_2;

/**
 * Presenter for the materials screen: builds one tab per material date and serves search
 * suggestions. It must not be used after detachView.
 */
public class MaterialsPresenterImpl implements MaterialsPresenter, DateFormatter {
    private String searchQuery;
    /**
     * Dates in the order their tabs were built; tab indices and the tab count are read from this
     * list.
     */
    private List<String> dates = new ArrayList<>();
    private MaterialsView view;
    private PreferenceStore preferences;
    private MaterialRepository materialRepository;
    private BlockRepository blockRepository;
    private OrderRepository orderRepository;
    private AccountRepository accountRepository;
    private final b_2 disposables;

    public MaterialsPresenterImpl(MaterialsView view, MaterialRepository materialRepository, PreferenceStore preferences,
                                  BlockRepository blockRepository, OrderRepository orderRepository,
                                  AccountRepository accountRepository) {
        this.view = view;
        this.preferences = preferences;
        this.materialRepository = materialRepository;
        this.blockRepository = blockRepository;
        this.orderRepository = orderRepository;
        this.accountRepository = accountRepository;
        disposables = new b_2();
    }

    /**
     * The argument is ignored and exists only to fit the lambda in loadOrderedPresentations; the
     * user id is read at call time.
     */
    private uc.j_2 loadOrders(Boolean allowed) {
        return orderRepository.getAllOrders(preferences.getUserId()).B();
    }

    /**
     * Casts the wrapper's data to OrderedPresentationIds, so any other data type throws
     * ClassCastException. Returns true only for a non-empty id list.
     */
    private static boolean hasPresentationIds(ObjectDataWrapper wrapper) {
        return !((OrderedPresentationIds) wrapper.getData()).getPresentationIds().isEmpty();
    }

    private static List getPresentationIds(ObjectDataWrapper wrapper) {
        return ((OrderedPresentationIds) wrapper.getData()).getPresentationIds();
    }

    /**
     * The block count depends only on the configured material types, not on the date, so every tab
     * gets the same hasBlocks flag.
     */
    private k_2<FragmentWithDate> createFragment(String date) {
        return blockRepository.getBlockCountByTypes(preferences.getSettings().getMaterialTypes()).C().D(count -> toFragmentWithDate(date, count));
    }

    private void loadOrderedPresentations() {
        disposables.b(q_2.q(accountRepository.isAuthorized()).m(Boolean::booleanValue).l(authorized -> canLoadOrders(authorized)).h(Boolean::booleanValue).i(allowed -> loadOrders(allowed))
                .r(qd.a_2.c()).h(wrapper -> hasPresentationIds(wrapper)).l(wrapper -> getPresentationIds(wrapper)).o(preferences::setOrderedPresentationIds, MyApplication::handleError));
    }

    // Position of the date among the loaded tabs if it is today, otherwise null
    private Integer getTodayIndex(String date) {
        if (isTodayDatabaseString(date)) {
            // indexOf returns the first match, so a date added twice maps to its earlier tab.
            return dates.indexOf(date);
        }
        return null;
    }

    private n_2 toFragmentWithDate(String date, Integer blockCount) {
        // The date is added before indexOf, so the index is the new tab's own position; the first
        // date gets 0. A blockCount above zero marks the tab as having blocks.
        dates.add(date);
        return k_2.Q(new FragmentWithDate(MaterialsFragment.newInstance(date, blockCount.intValue() > 0, dates.indexOf(date)), date));
    }

    private void showLoading(xc.c_2 disposable) {
        view.setLoading(true);
    }

    private void clearTabs(xc.c_2 disposable) {
        view.clearTabs();
    }

    private void hideLoading() {
        view.setLoading(false);
    }

    private void updateTabCount() {
        // Counts every date added so far, including earlier loads, because dates is only ever
        // appended to.
        view.setTabCount(dates.size());
    }

    private void addTab(FragmentWithDate fragmentWithDate) {
        view.addTab(fragmentWithDate, getTodayIndex(fragmentWithDate.getDate()));
    }

    /**
     * The authorized flag is ignored; only the repository decides.
     */
    private Boolean canLoadOrders(Boolean authorized) {
        return accountRepository.canLoadOrders();
    }

    @Override
    public void detachView() {
        view = null;
        disposables.f();
    }

    @Override
    public void loadData() {
        // Ordered presentation ids are stored only in preferences; loadDates does not use their
        // result.
        loadOrderedPresentations();
        loadDates();
    }

    @Override
    public void search(String searchQuery) {
        // Stored before the lookup, so getSearchQuery returns the newest query even while
        // suggestions are still pending.
        this.searchQuery = searchQuery;
        // The query becomes a LIKE pattern that matches anywhere in the text: "ab" becomes "%ab%",
        // and null becomes "%null%". view::showSuggestions reads view right away, so calling this
        // after detachView throws NullPointerException.
        disposables.b(q_2.q("%" + searchQuery + "%").r(materialRepository::getAvailableSuggestions).z(qd.a_2.c()).s(wc.a_2.a()).x(view::showSuggestions, MyApplication::handleError));
    }

    @Override
    public String getSearchQuery() {
        return searchQuery;
    }

    public void loadDates() {
        // Each date string becomes one tab through createFragment and toFragmentWithDate, which
        // also appends the date to dates.
        disposables.b(materialRepository.getMaterialDates("%d.%m.%Y", preferences.getSettings().getMaterialTypes()).A().x(qd.a_2.c()).B().i(k_2::L).D(date -> createFragment(date))
                .j0(qd.a_2.c()).V(wc.a_2.a()).x(disposable -> showLoading(disposable)).x(disposable -> clearTabs(disposable)).t(() -> hideLoading()).t(view::onTabsLoaded)
                .t(() -> updateTabCount()).g0(fragmentWithDate -> addTab(fragmentWithDate), MyApplication::handleError));
    }

    @Override
    public String format(Date date, DateFormatter.Format format) {
        // Every DateFormatter method below delegates to DateFormatterDefaults, passing this
        // presenter as the formatter.
        return DateFormatterDefaults.format(this, date, format);
    }

    @Override
    public String format(Date date, String pattern) {
        return DateFormatterDefaults.format(this, date, pattern);
    }

    @Override
    public String formatMillisToTimer(long millis) {
        return DateFormatterDefaults.formatMillisToTimer(this, millis);
    }

    @Override
    public Date formatToConferenceDate(String date) {
        return DateFormatterDefaults.formatToConferenceDate(this, date);
    }

    @Override
    public Date formatToDateFromDatabaseString(String date) {
        return DateFormatterDefaults.formatToDateFromDatabaseString(this, date);
    }

    @Override
    public String formatToDateShort(Date date) {
        return DateFormatterDefaults.formatToDateShort(this, date);
    }

    @Override
    public String formatToFullDate(String date) {
        return DateFormatterDefaults.formatToFullDate(this, date);
    }

    @Override
    public String formatToTabDate(String date) {
        return DateFormatterDefaults.formatToTabDate(this, date);
    }

    @Override
    public String formatToTime(Date date, PreferenceStore preferences) {
        return DateFormatterDefaults.formatToTime(this, date, preferences);
    }

    @Override
    public Date getCurrentTimeAsDate() {
        return DateFormatterDefaults.getCurrentTimeAsDate(this);
    }

    @Override
    public String getCurrentTimeAsString() {
        return DateFormatterDefaults.getCurrentTimeAsString(this);
    }

    @Override
    public long getCurrentTimeInMills() {
        return DateFormatterDefaults.getCurrentTimeInMills(this);
    }

    @Override
    public Date getDateFromString(String date, DateFormatter.Format format) {
        return DateFormatterDefaults.getDateFromString(this, date, format);
    }

    @Override
    public String getDateShort() {
        return DateFormatterDefaults.getDateShort(this);
    }

    @Override
    public String getEndTime(PreferenceStore preferences) {
        return DateFormatterDefaults.getEndTime(this, preferences);
    }

    @Override
    public Date getEndsAt() {
        return DateFormatterDefaults.getEndsAt(this);
    }

    @Override
    public String getStartTime(PreferenceStore preferences) {
        return DateFormatterDefaults.getStartTime(this, preferences);
    }

    @Override
    public Date getStartsAt() {
        return DateFormatterDefaults.getStartsAt(this);
    }

    @Override
    public long getTimeInMills(String date) {
        return DateFormatterDefaults.getTimeInMills(this, date);
    }

    @Override
    public boolean isSameDay(Calendar calendar, Calendar calendar1) {
        return DateFormatterDefaults.isSameDay(this, calendar, calendar1);
    }

    @Override
    public boolean isSameDay(Date date, Date date1) {
        return DateFormatterDefaults.isSameDay(this, date, date1);
    }

    @Override
    public boolean isSameYear(Calendar calendar, Calendar calendar1) {
        return DateFormatterDefaults.isSameYear(this, calendar, calendar1);
    }

    @Override
    public boolean isSameYear(Date date, Date date1) {
        return DateFormatterDefaults.isSameYear(this, date, date1);
    }

    @Override
    public boolean isToday(Date date) {
        return DateFormatterDefaults.isToday(this, date);
    }

    @Override
    public Boolean isTodayDatabaseString(String date) {
        return DateFormatterDefaults.isTodayDatabaseString(this, date);
    }
}
