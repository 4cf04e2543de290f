/*
 * Reads all speakers once from the database on the io scheduler and shows them as rows with a
 * round thumbnail. A tap passes the whole Speaker object to SpeakerInformationActivity.
 */
package com.cymevo.ui.activities.speakerActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.models.Speaker;
import com.cymevo.ui.activities.speakerInformationActivity.SpeakerInformationActivity;

import java.util.List;

import javax.inject.Inject;

import adapters.RowAdapter;
import app.banner.GlideAccessor;
import app.base.BaseActivity;
import databinding.ActivityListBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The conference's speakers with their photos; a tap opens the speaker.
 */
public class SpeakerActivity extends BaseActivity<ActivityListBinding> {
    /**
     * Holds the speaker query; disposed in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Inject
    public Database database;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list;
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
        setTitleAsync(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : getString(R.string.speakers));
        styleRefreshLayout(binding.content.swipeRefresh);
        disposables.add(database.speakerDao().getAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSpeakers, MyApplication::logException));
    }

    private void showSpeakers(List<Speaker> speakers) {
        // The empty message shows only when the query returns no speakers.
        binding.emptyText.setVisibility(speakers.isEmpty() ? View.VISIBLE : View.GONE);
        binding.content.recyclerView.setAdapter(new RowAdapter<Speaker>(speakers) {
            @Override
            protected void bind(Row row, Speaker speaker, int position) {
                row.setTexts(speaker.getName(), speaker.getInstitution());
                // The image slot is made visible per row, because rows show their image only when
                // asked.
                row.image.setVisibility(View.VISIBLE);
                // The avatar drawable covers both the loading time and a failed or missing
                // thumbnail, so every row gets a picture.
                GlideAccessor.glideForFragment(SpeakerActivity.this).load(speaker.getImageUrlThumb())
                        .placeholder(R.drawable.ic_speaker_avatar).error(R.drawable.ic_speaker_avatar).circleCrop().into(row.image);
                // The speaker goes in as a Serializable extra, which SpeakerInformationActivity
                // reads back with getSerializableExtra.
                row.itemView.setOnClickListener(v -> startActivity(new Intent(SpeakerActivity.this, SpeakerInformationActivity.class)
                        .putExtra("speaker", speaker)));
            }
        });
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
