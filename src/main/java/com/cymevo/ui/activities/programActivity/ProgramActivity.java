/*
 * Builds the conference programme as day tabs. One chained database read fills the category and
 * block maps and, in poster mode, the poster list. The first result then creates a DayFragment for
 * each distinct block day, and later results only re-bind pages that already have views. Each
 * DayFragment keeps just its day key and reads its rows back from the hosting activity through
 * blocks(day), posters(day) and categories, so it needs this activity as its host. A details
 * result that lists changed presentation ids starts a new load, and timeline toggles go through
 * TimelinePresenter using the activity's disposables.
 */
package com.cymevo.ui.activities.programActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.models.Settings;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.BlockDao;
import com.cymevo.roomDatabase.models.Block;
import com.cymevo.roomDatabase.models.BlockCategory;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.blockDetailsActivity.BlockDetailsActivity;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.utils.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import a3.TimelineView;
import adapters.RowAdapter;
import adapters.SlotPresentationAdapter;
import app.banner.HtmlFormatter;
import app.banner.ItemViewFactory;
import app.banner.TimelinePresenter;
import app.base.BaseActivity;
import app.voting.fragments.ViewPagerAdapter;
import databinding.ActivityTabsBinding;
import io.navus.timm2021.R;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The programme: the blocks of the types given as "types" (the programme settings' filters
 * without), one tab per day. "callerType" tells which part of the programme was asked for:
 * posters (TAB_FIRST) list the poster presentations to tag; the programme (TAB_SECOND, the
 * stored page when not given) and industry sessions (TAB_THIRD) list blocks, which open on a tap.
 */
public class ProgramActivity extends BaseActivity<ActivityTabsBinding> implements DateFormatter, TimelineView {
    /**
     * These are compared with equals in isPosters. This class treats every callerType other than
     * TAB_FIRST alike, so TAB_SECOND and TAB_THIRD both list blocks.
     */
    public static final Integer TAB_FIRST = 0;
    public static final Integer TAB_SECOND = 1;
    public static final Integer TAB_THIRD = 2;

    /**
     * Holds the load chain and the presenter's timeline work; it is disposed in onDestroy so no
     * callback reaches a destroyed activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Categories keyed by id, read while rows are bound to colour each block's icon; a reload
     * overwrites entries with the same id.
     */
    private final Map<Integer, BlockCategory> categories = new LinkedHashMap<>();
    /**
     * Keyed by id with no order of its own, which is why blocks(day) sorts on every read.
     */
    private final Map<Integer, Block> blocks = new HashMap<>();
    private List<SlotPresentation> posters = new ArrayList<>();
    /**
     * Null until the first load completes; load uses this to choose between building the tabs and
     * refreshing them.
     */
    private ViewPagerAdapter adapter;
    private int callerType;
    private ArrayList<String> types;

    public Database database;
    public TimelinePresenter timelinePresenter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tabs;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    protected void initViews() {
        getAppComponent().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.ProgramSettings settings = prefs.getSettings().getProgramSettings();
        // Without the extra, the stored block page id picks the mode; a stored 0 (TAB_FIRST) gives
        // the poster view.
        callerType = getIntent().getIntExtra("callerType", prefs.getBlockPageId());
        setTitleAsync(getIntent().hasExtra("title") ? getIntent().getStringExtra("title")
                : HtmlFormatter.format(settings.getTitle(), getString(R.string.program)));
        // A null or empty list here later means all blocks; see queryBlocks.
        types = getIntent().hasExtra("types") ? (ArrayList<String>) getIntent().getSerializableExtra("types") : settings.getProgramFilters();
        // Stays visible until showDays builds the tabs.
        binding.progressBar.setVisibility(View.VISIBLE);
        load();
    }

    /**
     * A null or empty filter lists every block rather than none; any other list limits the query
     * to those types.
     */
    static Single<List<Block>> queryBlocks(BlockDao blockDao, List<String> types) {
        return types == null || types.isEmpty() ? blockDao.getAll() : blockDao.getByTypes(types);
    }

    private void load() {
        // The reads run one after another on the io scheduler: categories, then blocks, then
        // posters, each step filling its map before the next query starts. Only the final list
        // reaches the main thread. Outside poster mode the last step emits an empty list so the
        // chain keeps one shape. A failure at any step is only logged.
        disposables.add(database.blockDao().getCategories()
                .flatMap(list -> {
                    for (BlockCategory category : list) categories.put(category.getId(), category);
                    return queryBlocks(database.blockDao(), types);
                })
                .flatMap(list -> {
                    for (Block block : list) blocks.put(block.getId(), block);
                    return isPosters() ? database.presentationDao().getByTypes(types) : Single.just(new ArrayList<SlotPresentation>());
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    posters = list;
                    // The first result builds the tabs; later results, after a details screen
                    // reported changes, re-bind the existing day pages.
                    if (adapter == null) showDays();
                    else refreshDays();
                }, MyApplication::logException));
    }

    boolean isPosters() {
        return TAB_FIRST.equals(callerType);
    }

    /**
     * Turns a start string into the day key that tabs and filters compare; both sides must go
     * through this same conversion to match.
     */
    private String dayOf(String date) {
        return format(formatToConferenceDate(date), Format.DATABASE);
    }

    private void showDays() {
        binding.progressBar.setVisibility(View.GONE);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        List<String> days = new ArrayList<>();
        // Walking the blocks in start order fixes the tab order. For example, starts on day A, A,
        // B give tabs A and B, and the second A is skipped by the contains check. Days come only
        // from blocks, so a poster whose day has no block gets no tab.
        for (Block block : blocks(null)) {
            String day = dayOf(block.getStartsAt());
            if (days.contains(day)) continue;
            days.add(day);
            adapter.addFragment(DayFragment.newInstance(day), formatToTabDate(day));
        }
        // The pager gets its adapter before setupWithViewPager so the tab layout can take the
        // titles from it.
        binding.viewPager.setAdapter(adapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);
    }

    /**
     * The blocks of the day (all days for null), by start.
     */
    List<Block> blocks(String day) {
        List<Block> result = new ArrayList<>();
        for (Block block : blocks.values()) {
            if (day == null || day.equals(dayOf(block.getStartsAt()))) result.add(block);
        }
        // Start times are compared as strings with compareTo, not as parsed dates.
        result.sort((a, b) -> a.getStartsAt().compareTo(b.getStartsAt()));
        return result;
    }

    /**
     * Requires a non-null day, and keeps the order of the poster query, unlike blocks(day), which
     * sorts.
     */
    List<SlotPresentation> posters(String day) {
        List<SlotPresentation> result = new ArrayList<>();
        for (SlotPresentation poster : posters) {
            if (day.equals(dayOf(poster.getStartsAt()))) result.add(poster);
        }
        return result;
    }

    private void refreshDays() {
        // Pages without a view are skipped; they call refresh from onCreateView when next created,
        // so they still pick up the new data. The cast holds because showDays adds only
        // DayFragments.
        for (Fragment fragment : adapter.getFragments()) {
            if (fragment.getView() != null) ((DayFragment) fragment).refresh();
        }
    }

    void openBlock(Block block) {
        startActivity(new Intent(this, BlockDetailsActivity.class).putExtra("blockId", block.getId()));
    }

    /**
     * Gives the details screen the ids of the whole day in list order plus the tapped position, so
     * it can page through that day's posters; the answer arrives in onActivityResult.
     */
    void openPoster(List<SlotPresentation> dayPosters, int position) {
        startActivityForResult(new Intent(this, PresentationDetailsActivity.class)
                .putExtra("presentations", new PresentationsFromList(MyApplication.getPresentationIds(dayPosters), position)),
                PresentationDetailsActivity.REQUEST_CODE_DETAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the details screen reports at least one changed presentation id; a
        // cancelled or unchanged visit keeps the current data.
        if (requestCode == PresentationDetailsActivity.REQUEST_CODE_DETAILS && data != null
                && data.getIntegerArrayListExtra("presentation_ds") != null && !data.getIntegerArrayListExtra("presentation_ds").isEmpty()) {
            load();
        }
    }

    @Override
    public void onPresentationSelected(int presentationId, View view, boolean poster) {
        // Passing the activity's disposables ties the presenter's work to this activity's
        // lifetime.
        timelinePresenter.loadTimelineStatus(this, presentationId, view, poster, disposables);
    }

    /**
     * Updates the tapped poster in memory through the view's tag, so the list shows the new state
     * without a reload.
     */
    @Override
    public void onPosterToggled(View view, boolean removed, boolean poster) {
        ((SlotPresentation) view.getTag()).favorite = !removed;
        showAddedSnackbar(removed, poster, view);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * The blocks, or the posters, of one day ("dd.MM.yyyy").
     */
    public static class DayFragment extends Fragment implements DateFormatter {
        private RecyclerView list;

        /**
         * The day travels in the arguments Bundle, so the fragment gets it back when the system
         * recreates it.
         */
        static DayFragment newInstance(String day) {
            DayFragment fragment = new DayFragment();
            Bundle arguments = new Bundle();
            arguments.putString("day", day);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The list is built in code with no layout file, and refresh fills it at once.
            list = new RecyclerView(inflater.getContext());
            list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            refresh();
            return list;
        }

        /**
         * Rebuilds the adapter from the activity's current data every time it runs; it is called
         * on view creation and by refreshDays, and it needs an attached ProgramActivity.
         */
        void refresh() {
            ProgramActivity activity = (ProgramActivity) requireActivity();
            String day = requireArguments().getString("day");
            if (activity.isPosters()) {
                List<SlotPresentation> posters = activity.posters(day);
                // The listener reads the row position from the view tag and passes the same day
                // list the adapter shows, so the position and the ids line up.
                list.setAdapter(new SlotPresentationAdapter(posters, activity, activity,
                        v -> activity.openPoster(posters, (int) v.getTag()), null, activity.prefs.getSettings()));
                return;
            }
            list.setAdapter(new RowAdapter<Block>(activity.blocks(day)) {
                @Override
                protected void bind(Row row, Block block, int position) {
                    // The second text joins the start and end times with " - ".
                    row.setTexts(block.getTitle(), format(formatToConferenceDate(block.getStartsAt()), Format.TIME)
                            + " - " + format(formatToConferenceDate(block.getEndsAt()), Format.TIME));
                    // A block without a category id, or whose id is missing from the map, gets a
                    // null colour for its icon.
                    BlockCategory category = block.getCategoryId() == null ? null : activity.categories.get(block.getCategoryId());
                    ItemViewFactory.getInstance().setCircleIcon(row.title, category == null ? null : category.getColor());
                    row.itemView.setOnClickListener(v -> activity.openBlock(block));
                }
            });
        }
    }
}
