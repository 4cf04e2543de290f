package com.cymevo.ui.activities.speakerInformationActivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cymevo.roomDatabase.models.Speaker;

import app.banner.GlideAccessor;
import app.banner.HtmlFormatter;
import app.base.BaseActivity;
import databinding.ActivityDetailBinding;
import io.navus.timm2021.R;

/**
 * One speaker ("speaker"): photo, name, title and institution, biography.
 */
public class SpeakerInformationActivity extends BaseActivity<ActivityDetailBinding> {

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
    }
}
