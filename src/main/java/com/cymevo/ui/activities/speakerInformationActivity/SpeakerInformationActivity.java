/*
 * Fills the detail layout from the Speaker passed in the "speaker" extra, then adds a list of that
 * speaker's presentations, read by speaker id. The list is drawn by the inherited
 * showPresentations, which supplies the tap and timeline behaviour.
 */
package com.cymevo.ui.activities.speakerInformationActivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.models.Speaker;
import com.cymevo.ui.activities.PresentationListActivity;

import app.banner.GlideAccessor;
import app.banner.HtmlFormatter;
import databinding.ActivityDetailBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * One speaker ("speaker"): photo, name, title and institution, biography, and the speaker's
 * presentations, which open on a tap and go on the timeline with their icon.
 */
public class SpeakerInformationActivity extends PresentationListActivity<ActivityDetailBinding> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Speaker speaker = (Speaker) getIntent().getSerializableExtra("speaker");
        // Without a speaker the screen stays blank and no query starts.
        if (speaker == null) return;
        setTitleAsync(speaker.getName());
        binding.titleText.setText(speaker.getName());
        // With no institution only the raw title shows; otherwise the formatted title (empty if
        // missing) and the institution sit on two lines.
        binding.subtitleText.setText(TextUtils.isEmpty(speaker.getInstitution()) ? speaker.getTitle()
                : HtmlFormatter.format(speaker.getTitle(), "") + "\n" + speaker.getInstitution());
        binding.descriptionText.setText(HtmlFormatter.fromHtml(speaker.getBiography()));
        // The image view is made visible only when there is a URL to load.
        if (!TextUtils.isEmpty(speaker.getImageUrl())) {
            binding.image.setVisibility(View.VISIBLE);
            GlideAccessor.glideForFragment(this).load(speaker.getImageUrl())
                    .placeholder(R.drawable.ic_speaker_avatar).into(binding.image);
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is switched off so the list does not scroll by itself inside the detail
        // layout.
        list.setNestedScrollingEnabled(false);
        binding.container.addView(list);
        disposables.add(database.presentationDao().getBySpeaker(speaker.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presentations -> showPresentations(presentations, list, null), MyApplication::logException));
    }
}
