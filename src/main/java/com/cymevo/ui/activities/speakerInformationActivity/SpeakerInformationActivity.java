package com.cymevo.ui.activities.speakerInformationActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.models.Speaker;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.customViews.MImageView;

import java.util.List;

import a3.TimelineView;
import adapters.SlotPresentationAdapter;
import app.banner.GlideAccessor;
import app.banner.HtmlFormatter;
import app.banner.TimelinePresenter;
import app.base.BaseActivity;
import databinding.ActivityDetailBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * One speaker ("speaker"): photo, name, title and institution, biography, and the speaker's
 * presentations, which open on a tap and go on the timeline with their icon.
 */
public class SpeakerInformationActivity extends BaseActivity<ActivityDetailBinding> implements TimelineView {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public Database database;
    public TimelinePresenter timelinePresenter;
    private SlotPresentationAdapter adapter;
    private List<SlotPresentation> presentations;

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
        getAppComponent2().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Speaker speaker = (Speaker) getIntent().getSerializableExtra("speaker");
        if (speaker == null) return;
        setTitleAsync(speaker.getName());
        binding.titleText.setText(speaker.getName());
        binding.subtitleText.setText(TextUtils.isEmpty(speaker.getInstitution()) ? speaker.getTitle()
                : HtmlFormatter.format(speaker.getTitle(), "") + "\n" + speaker.getInstitution());
        binding.descriptionText.setText(HtmlFormatter.fromHtml(speaker.getBiography()));
        if (!TextUtils.isEmpty(speaker.getImageUrl())) {
            binding.image.setVisibility(View.VISIBLE);
            GlideAccessor.glideForFragment(this).load(speaker.getImageUrl())
                    .placeholder(R.drawable.ic_speaker_avatar).into(binding.image);
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setNestedScrollingEnabled(false);
        binding.container.addView(list);
        disposables.add(database.presentationDao().getBySpeaker(speaker.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presentations -> {
                    this.presentations = presentations;
                    adapter = new SlotPresentationAdapter(presentations, this, this, this::openPresentation, null, prefs.getSettings());
                    list.setAdapter(adapter);
                }, MyApplication::logException));
    }

    private void openPresentation(View row) {
        startActivity(new Intent(this, PresentationDetailsActivity.class)
                .putExtra("presentations", new PresentationsFromList(MyApplication.getPresentationIds(presentations), (int) row.getTag())));
    }

    @Override
    public void onPresentationSelected(int presentationId, View view, boolean poster) {
        timelinePresenter.loadTimelineStatus(this, presentationId, view, poster, disposables);
    }

    @Override
    public void onPosterToggled(View view, boolean removed, boolean poster) {
        adapter.setFavoriteState((MImageView) view, !removed, poster);
        showAddedSnackbar(removed, poster, view);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
