package com.cymevo.ui.activities.presentationDetailActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.models.Material;
import com.cymevo.roomDatabase.models.Speaker;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.speakerInformationActivity.SpeakerInformationActivity;
import com.cymevo.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;

import app.banner.HtmlFormatter;
import app.banner.ItemViewFactory;
import app.banner.MaterialFileManager;
import app.base.BaseActivity;
import app.ui.materials.MaterialFiles;
import databinding.ActivityDetailBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * One presentation of the list given as "presentations" (the one at its location): time, block,
 * description, speakers and materials. Back returns the ids touched here as "presentation_ds".
 */
public class PresentationDetailsActivity extends BaseActivity<ActivityDetailBinding> implements DateFormatter {
    public static final int REQUEST_CODE_DETAILS = 4321;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final ArrayList<Integer> touchedIds = new ArrayList<>();

    public Database database;
    public MaterialFileManager fileManager;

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
        PresentationsFromList presentations = (PresentationsFromList) getIntent().getSerializableExtra("presentations");
        if (presentations == null || presentations.getPresentationIds().isEmpty()) return;
        int id = presentations.getPresentationIds().get(presentations.getLocation());
        scrollViewListener();
        disposables.add(database.presentationDao().getByIds(Collections.singletonList(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    if (!list.isEmpty()) show(list.get(0));
                }, MyApplication::logException));
    }

    private void scrollViewListener() {
        binding.scrollView.setAnimationListener(this);
    }

    private void show(SlotPresentation presentation) {
        setTitleAsync(presentation.getBlockTitle());
        binding.titleText.setText(presentation.getTitle());
        binding.subtitleText.setText(format(formatToConferenceDate(presentation.getStartsAt()), "EEEE d MMMM, HH:mm"));
        if (!TextUtils.isEmpty(presentation.getDescription())) {
            binding.descriptionText.setText(HtmlFormatter.fromHtml(presentation.getDescription()));
        }
        if (presentation.getSpeakerIds() != null && !presentation.getSpeakerIds().isEmpty()) {
            disposables.add(database.speakerDao().getByIds(presentation.getSpeakerIds())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(speakers -> {
                        for (Speaker speaker : speakers) {
                            binding.container.addView(ItemViewFactory.getInstance().createSpeakerRow(speaker, this));
                        }
                        for (int i = 0; i < binding.container.getChildCount(); i++) {
                            // the material rows, which may be there already, open their files
                            if (!(binding.container.getChildAt(i).getTag() instanceof Speaker)) continue;
                            binding.container.getChildAt(i).setOnClickListener(v -> startActivity(
                                    new Intent(this, SpeakerInformationActivity.class).putExtra("speaker", (Speaker) v.getTag())));
                        }
                    }, MyApplication::logException));
        }
        disposables.add(database.materialDao().getByPresentation(presentation.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(materials -> {
                    for (Material material : materials) {
                        View row = ItemViewFactory.getInstance().createMaterialRow(material, this, false);
                        row.setOnClickListener(v -> disposables.add(MaterialFiles.open(this, fileManager, material)));
                        binding.container.addView(row);
                    }
                }, MyApplication::logException));
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra("presentation_ds", touchedIds));
        finish();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
