/*
 * Pages through a list of presentation ids, showing one at a time from the local database. load
 * sets the position and button states, cancels the previous page's queries and fetches the
 * presentation; show fills the header, puts the action bar back and appends speaker and material
 * rows as their queries return. Toggling the timeline records the id and goes through the
 * TimelinePresenter, whose outcome updates the shown item, and back returns the recorded ids to a
 * caller that used REQUEST_CODE_DETAILS. Per-page queries and actions such as toggles and file
 * opening live in separate disposables, so paging cancels only the former.
 */
package com.cymevo.ui.activities.presentationDetailActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.models.Material;
import com.cymevo.roomDatabase.models.Speaker;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.blockDetailsActivity.BlockDetailsActivity;
import com.cymevo.ui.activities.speakerInformationActivity.SpeakerInformationActivity;
import com.cymevo.ui.customViews.MImageView;
import com.cymevo.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import a3.TimelineView;
import app.banner.GlideAccessor;
import app.banner.HtmlFormatter;
import app.banner.ItemViewFactory;
import app.banner.TimelinePresenter;
import app.banner.MaterialFileManager;
import app.base.BaseActivity;
import app.ui.materials.MaterialFiles;
import databinding.ActivityDetailBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The presentations of the list given as "presentations", from the one at its location on, one
 * at a time with previous and next: time, block, description, speakers and materials, and the
 * timeline toggle. Unless opened from a block ("from_block"), the block line opens the block.
 * Back returns the ids toggled here as "presentation_ds".
 */
public class PresentationDetailsActivity extends BaseActivity<ActivityDetailBinding> implements DateFormatter, TimelineView {
    /**
     * Request code the lists use with startActivityForResult; the result carries the touched ids.
     */
    public static final int REQUEST_CODE_DETAILS = 4321;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds only the current page's queries. It is cleared on each load, so a late answer for an
     * earlier page cannot draw into the new one.
     */
    private final CompositeDisposable shownDisposables = new CompositeDisposable();
    /**
     * Each id is kept once, in the order first toggled. E.g. toggles on 7, 9 and 7 give [7, 9].
     */
    private final LinkedHashSet<Integer> touchedIds = new LinkedHashSet<>();

    public Database database;
    public TimelinePresenter timelinePresenter;
    public MaterialFileManager fileManager;

    private PresentationsFromList presentations;
    /**
     * Index into the id list of the page being loaded or shown.
     */
    private int position;
    /**
     * Null until the first page's query returns, and toggleTimeline ignores taps before then.
     */
    private SlotPresentation shown;
    /**
     * Inflated once and added back into container on every show, because removeAllViews detaches
     * it.
     */
    private View actions;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    protected void initViews() {
        getAppComponent().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presentations = (PresentationsFromList) getIntent().getSerializableExtra("presentations");
        // With no list or an empty one the screen stays blank: the action views are not built and
        // load never runs.
        if (presentations == null || presentations.getPresentationIds().isEmpty()) return;
        binding.scrollView.setAnimationListener(this);
        actions = LayoutInflater.from(this).inflate(R.layout.presentation_actions, binding.container, false);
        // The buttons do not check bounds themselves; load disables them at the ends, which keeps
        // position inside the list.
        actions.findViewById(R.id.previous_button).setOnClickListener(v -> load(position - 1));
        actions.findViewById(R.id.next_button).setOnClickListener(v -> load(position + 1));
        actions.findViewById(R.id.timeline_button).setOnClickListener(this::toggleTimeline);
        // The starting location must be a valid index, since load calls get(position) on the id
        // list.
        load(presentations.getLocation());
    }

    private void load(int position) {
        this.position = position;
        actions.findViewById(R.id.previous_button).setEnabled(position > 0);
        // E.g. with 5 ids, position 4 disables next, and with one id both buttons are disabled.
        actions.findViewById(R.id.next_button).setEnabled(position < presentations.getPresentationIds().size() - 1);
        // clear rather than dispose, so the set stays usable for this page's queries.
        shownDisposables.clear();
        shownDisposables.add(database.presentationDao().getByIds(Collections.singletonList(presentations.getPresentationIds().get(position)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // If the id has no row, nothing is redrawn and the previous page stays
                    // visible.
                    if (!list.isEmpty()) show(list.get(0));
                }, MyApplication::logException));
    }

    private void show(SlotPresentation presentation) {
        shown = presentation;
        setTitleAsync(presentation.getBlockTitle());
        binding.titleText.setText(presentation.getTitle());
        // The start shows weekday, day, month and time, the end only the time, and the block title
        // follows on a new line.
        binding.subtitleText.setText(format(formatToConferenceDate(presentation.getStartsAt()), "EEEE d MMMM, HH:mm") + " - "
                + format(formatToConferenceDate(presentation.getEndsAt()), Format.TIME) + "\n" + presentation.getBlockTitle());
        // Skipped when opened from a block, so the line does not open that block's screen again.
        // Otherwise each page sets a new listener with its own block id.
        if (!getIntent().getBooleanExtra("from_block", false)) {
            binding.subtitleText.setOnClickListener(v -> startActivity(new Intent(this, BlockDetailsActivity.class)
                    .putExtra("blockId", presentation.getBlockId())));
        }
        // An empty or null description clears the text instead of going through the HTML
        // formatter.
        binding.descriptionText.setText(TextUtils.isEmpty(presentation.getDescription()) ? "" : HtmlFormatter.fromHtml(presentation.getDescription()));
        binding.image.setVisibility(TextUtils.isEmpty(presentation.getImageUrl()) ? View.GONE : View.VISIBLE);
        // The image is loaded only when a URL exists; otherwise the view is just hidden.
        if (!TextUtils.isEmpty(presentation.getImageUrl())) {
            GlideAccessor.glideForFragment(this).load(presentation.getImageUrl()).into(binding.image);
        }
        ((MImageView) actions.findViewById(R.id.timeline_button)).setFavoritesIcon(presentation.isFavorite(), isPoster());
        // Emptying the container drops the previous page's rows. The action bar goes back first,
        // and speaker and material rows are appended below it. The two queries run independently,
        // so materials can land above speakers if they return first.
        binding.container.removeAllViews();
        binding.container.addView(actions);
        if (presentation.getSpeakerIds() != null && !presentation.getSpeakerIds().isEmpty()) {
            shownDisposables.add(database.speakerDao().getByIds(presentation.getSpeakerIds())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(speakers -> {
                        for (Speaker speaker : speakers) {
                            View row = ItemViewFactory.getInstance().createSpeakerRow(speaker, this);
                            // The click reads the Speaker back from the view tag, so the row built
                            // by createSpeakerRow must carry it there.
                            row.setOnClickListener(v -> startActivity(new Intent(this, SpeakerInformationActivity.class)
                                    .putExtra("speaker", (Speaker) v.getTag())));
                            binding.container.addView(row);
                        }
                    }, MyApplication::logException));
        }
        shownDisposables.add(database.materialDao().getByPresentation(presentation.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(materials -> {
                    for (Material material : materials) {
                        View row = ItemViewFactory.getInstance().createMaterialRow(material, this, false);
                        // Opening a file goes into disposables, not shownDisposables, so paging
                        // away does not cancel it.
                        row.setOnClickListener(v -> disposables.add(MaterialFiles.open(this, fileManager, material)));
                        binding.container.addView(row);
                    }
                }, MyApplication::logException));
    }

    private boolean isPoster() {
        // Only the exact block type "Poster" counts; a different case does not match.
        return "Poster".equals(shown.getBlockType());
    }

    private void toggleTimeline(View view) {
        if (shown == null) return;
        // Recorded before the presenter call, so the id is returned to the caller even if the
        // toggle fails or is undone later.
        touchedIds.add(shown.getId());
        timelinePresenter.loadTimelineStatus(this, shown.getId(), view, isPoster(), disposables);
    }

    @Override
    public void onPosterToggled(View view, boolean removed, boolean poster) {
        // Only the in-memory copy changes; loading this page again reads the flag from the
        // database.
        shown.favorite = !removed;
        showAddedSnackbar(removed, poster, view);
    }

    @Override
    public void onBackPressed() {
        // An ArrayList is put as a Serializable extra, and it is empty when nothing was toggled.
        // The key is read by the caller exactly as spelled here.
        setResult(RESULT_OK, new Intent().putExtra("presentation_ds", new ArrayList<>(touchedIds)));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Both sets are disposed before super, so neither page queries nor toggles or file
        // openings reach the views afterwards.
        shownDisposables.dispose();
        disposables.dispose();
        super.onDestroy();
    }
}
