/*
 * Shows one block with its header, category, status, time, map link and list of presentations.
 * onCreate resolves the block id and asks the session presenter to load it; the overridden view
 * methods then fill the header and list. Taps on details, the map link and presentations go back
 * to the presenter or the injected helpers. Values reported by the list are gathered in
 * selectedIds and returned when the user leaves, and ids returned by the presentation details
 * screen go to presenter.updatePresentations. The toolbar title follows how far the app bar has
 * collapsed.
 */
package com.cymevo.ui.activities.blockDetailsActivity;

import a3.TimelineView;
import common.ScreenListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.base.BaseActivity;

import app.banner.BannerController;
import app.banner.GlideAccessor;
import app.banner.HtmlFormatter;
import app.banner.IntentRouter;
import app.banner.ItemViewFactory;
import app.banner.TimelinePresenter;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.models.BlockCategory;
import com.cymevo.roomDatabase.models.Location;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.googleMap.MapsActivity;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.customViews.CustomRecyclerView;
import com.cymevo.ui.customViews.MImageView;
import com.cymevo.ui.customViews.MTextView;
import com.google.android.material.appbar.AppBarLayout;

import decorations.DecorationFactory;

import di.BlockDetailsModule;

import com.bumptech.glide.request.RequestOptions;

import io.navus.timm2021.R;

import presenters.PresentationStore;

import presenters.SessionPresenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import picker.ItemPicker;

import adapters.SlotPresentationAdapter;

import databinding.ActivitySessionDetailsBinding;

public class BlockDetailsActivity extends BaseActivity<ActivitySessionDetailsBinding> implements PresentationStore, ItemPicker.Listener, TimelineView, ScreenListener, AppBarLayout.OnOffsetChangedListener {

    SessionPresenter presenter;
    private MTextView mapLinkView;

    private TextView timeView;
    private TextView descriptionView;
    private TextView detailView;
    private TextView categoryView;
    private ImageView imageView;
    private TextView statusView;
    private TextView titleView;
    private ImageView topBanner;
    private TextView emptyView;
    private CustomRecyclerView presentationsList;
    private LinearLayout contentLayout;
    private LinearLayout detailLayout;

    BannerController bannerLoader;
    TimelinePresenter presentationHelper;
    IntentRouter mapHelper;
    DecorationFactory decorationFactory;

    private SlotPresentationAdapter presentationAdapter;

    /**
     * Holds the values reported through onPresentationSelected. Because this is a set, repeats
     * collapse, and onBackPressed returns the values to the caller under "presentation_ds".
     */
    private final HashSet<Integer> selectedIds = new HashSet<>();

    /**
     * Null until onCreate reads it from the intent or the saved state; it is 0 when the intent
     * carries no "blockId" extra.
     */
    private Integer blockId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_session_details;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onItemSelected(Integer data) {
        ItemPicker.Listener.super.onItemSelected(data);
    }

    private void onDetailsClicked(View view) {
        presenter.onDetailsClicked();
    }

    private void onMapClicked(View view) {
        // With maps disabled in the settings the tap does nothing. In that case setMapLink also
        // leaves the link unbranded and unclickable.
        if (!prefs.getSettings().getFeatures().hasMaps()) {
            return;
        }
        presenter.onMapClicked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that onOffsetChanged can switch the toolbar title as the header collapses.
        if (getAppBarLayout() != null){
            getAppBarLayout().addOnOffsetChangedListener(this);
        }
        // The intent wins whenever it exists, so the saved bundle is read only when there is no
        // intent; if both are null, loadBlock receives null.
        if (getIntent() != null) {
            blockId = getIntent().getIntExtra("blockId", 0);
        } else if (savedInstanceState != null) {
            blockId = savedInstanceState.getInt("blockId", 0);
        }
        presenter.loadBlock(blockId);

    }

    @Override
    public void onBackPressed() {
        // Hands the ids touched on this screen back to the caller.
        Intent intent = new Intent();
        // The set is copied into a new ArrayList because intent extras take an ArrayList, and
        // because the set is cleared afterwards; the copy keeps the ids.
        intent.putExtra("presentation_ds", new ArrayList<>(selectedIds));
        setResult(Activity.RESULT_OK, intent);
        finish();
        selectedIds.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerLoader.startBannerRotation(this, topBanner, "Top Banner");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("blockId", blockId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only answers to openPresentations count here. A missing or empty id list leaves the
        // presenter untouched, while a non-empty one, for example [12, 40], is passed to
        // updatePresentations.
        if (requestCode == PresentationDetailsActivity.REQUEST_CODE_DETAILS && data != null && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> array = data.getIntegerArrayListExtra("presentation_ds");
            if (array != null && !array.isEmpty()) {
                presenter.updatePresentations(array);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        // Injects the dependencies of this screen.
        getAppComponent().blockDetailsComponentFactory().create(new BlockDetailsModule(this)).inject(this);
    }

    @Override
    public void onAfterBindings() {
        titleView = binding.title;
        detailView = binding.detail;
        mapLinkView = binding.mapLink;
        descriptionView = binding.description;
        categoryView = binding.category;
        presentationsList = binding.presentations.list;
        contentLayout = binding.header;
        imageView = binding.image;
        statusView = binding.status;
        topBanner = binding.topBanner;
        timeView = binding.time;
        detailLayout = binding.detailLayout;
        emptyView = binding.presentations.emptyText;

        binding.detailsButton.setOnClickListener(this::onDetailsClicked);
        mapLinkView.setOnClickListener(this::onMapClicked);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setTitleAsync(String title) {
        super.setTitleAsync(title);
    }

    @Override
    public void setDetail(String detail) {
        detailLayout.setVisibility(View.VISIBLE);
        detailView.setText(detail);
    }

    @Override
    public void setMapLink(String mapLink) {
        // An empty or null link hides the view. Otherwise the branded colour and the clickability
        // follow the maps feature flag.
        if (TextUtils.isEmpty(mapLink)) {
            mapLinkView.setVisibility(View.GONE);
            return;
        }
        mapLinkView.setText(mapLink);
        mapLinkView.setBrandedColor(prefs.getSettings().getFeatures().hasMaps());
        if (!prefs.getSettings().getFeatures().hasMaps()) {
            mapLinkView.setClickable(false);
        }
    }

    @Override
    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    @Override
    public void setCategory(BlockCategory category) {
        // The name goes through HtmlFormatter with an empty second argument, and the view is
        // hidden when the name is empty. A circle icon in the category colour is attached.
        categoryView.setText(HtmlFormatter.format(category.getName(), ""));
        categoryView.setVisibility(TextUtils.isEmpty(category.getName()) ? View.GONE : View.VISIBLE);
        ItemViewFactory.getInstance().setCircleIcon(categoryView, category.getColor());
    }

    @Override
    public void loadImage(String url) {
        // Glide shows the exhibitors drawable until the image arrives, skips the fade, and writes
        // into binding.image, the same view that showPoster makes visible.
        GlideAccessor.glideForFragment(this).load(url)
                .apply(new RequestOptions())
                .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_exhibitors))
                .dontAnimate()
                .into(binding.image);
    }

    @Override
    public void setStatus(String status, String color) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(status);
        // An empty colour falls back to colorPrimaryDark. Otherwise Color.parseColor reads strings
        // such as "#FF0000" or "#80FF0000" and throws IllegalArgumentException on anything it
        // cannot parse.
        statusView.setTextColor(TextUtils.isEmpty(color) ? ContextCompat.getColor(this, R.color.colorPrimaryDark) : Color.parseColor(color));
    }

    @Override
    public void showPoster() {
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showHeader() {
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTime(String time) {
        timeView.setText(HtmlFormatter.fromHtml(time));
        timeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (getToolbar() == null){
            return;
        }
        // The title is only shown once the app bar is fully collapsed.
        getToolbar().setTitleTextColor(ContextCompat.getColor(this, Math.abs(verticalOffset)-appBarLayout.getTotalScrollRange() == 0 ? R.color.black : R.color.transparent));
        // The offset runs from 0 down to minus the scroll range. With a range of 300, an offset of
        // -300 gives 300 - 300 = 0 and a black, shown title, while -120 gives 180 and hides the
        // title. requireNonNull throws if the activity has no support action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0);
    }

    @Override
    public void onStartScreen() {
        ScreenListener.super.onStartScreen();
    }

    @Override
    public void onStopScreen() {
        ScreenListener.super.onStopScreen();
    }

    @Override
    public void showPresentations(List<SlotPresentation> presentations) {
        // An empty list shows the empty text instead of the list. Each call builds a fresh layout
        // manager and adapter, so items from earlier calls are replaced, and the decoration is
        // built from the same list.
        presentationsList.setVisibility(presentations.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(presentations.isEmpty() ? View.VISIBLE : View.GONE);
        presentationsList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        presentationsList.setLayoutManager(layoutManager);
        presentationAdapter = new SlotPresentationAdapter(presentations, this, this, null, null, prefs.getSettings());
        presentationsList.setItemAnimator(new DefaultItemAnimator());
        presentationsList.addItemDecoration(decorationFactory.createDecoration(presentations, false));
        presentationsList.setAdapter(presentationAdapter);
    }

    @Override
    public void onPresentationSelected(int position, View view, boolean add) {
        // The timeline helper gets the presenter's selection source along with the tapped view.
        // The value passed as position is kept for the result sent back on exit.
        presentationHelper.loadTimelineStatus(this, position, view, add, presenter.getSelectionSource());
        selectedIds.add(position);
    }

    @Override
    public void onPosterToggled(View view, boolean delete, boolean show_popup) {
        showAddedSnackbar(delete, show_popup, view);
        // The favourite icon is set to the opposite of delete, and the third argument is true only
        // when the block type is exactly "Poster".
        presentationAdapter.setFavoriteState((MImageView) view, !delete, presenter.getBlock().getType().equals("Poster"));
    }

    @Override
    public void setSlotItems(List<SlotPresentation> presentations) {
        // Item updates are dropped until showPresentations has created the adapter.
        if (presentationAdapter == null) {
            return;
        }
        presentationAdapter.setItems(presentations);
    }

    @Override
    public void openPresentations(PresentationsFromList presentationsFromList) {
        // The result of this screen returns to onActivityResult under REQUEST_CODE_DETAILS.
        startActivityForResult(new Intent(this, PresentationDetailsActivity.class).putExtra("presentations", presentationsFromList)
                .putExtra("from_block", true), PresentationDetailsActivity.REQUEST_CODE_DETAILS);
    }

    @Override
    public void showDirections(Location building) {
        // Directions go through the injected router, while openMap below opens the in-app map
        // screen with the location under the "location" extra.
        mapHelper.openMap(building, this);
    }

    @Override
    public void openMap(Location building) {
        startActivity(new Intent(this, MapsActivity.class).putExtra("location", building));
    }

}
