/*
 * Shows one delegate's profile from the Delegate passed in the "delegate" intent extra: name,
 * round photo, HTML biography, optional title and institution, and a chip that opens the
 * delegate's social link after a confirmation dialog. onCreate reads the view fields only after
 * super.onCreate, so it relies on the base class having called onAfterBindings by then. The
 * activity also listens to app bar offsets and switches the toolbar title colour depending on
 * whether the bar is fully collapsed.
 */
package com.cymevo.ui.activities.delegateDetailsActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.banner.GlideAccessor;
import app.banner.HtmlFormatter;
import app.base.BaseActivity;

import com.cymevo.models.SocialMediaInfo;
import com.cymevo.roomDatabase.models.Delegate;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;

import app.banner.AppRequestOptions;

import io.navus.timm2021.R;

import bindings.ActivityDelegateDetailsBinding;

public class DelegateDetailsActivity extends BaseActivity<ActivityDelegateDetailsBinding> implements AppBarLayout.OnOffsetChangedListener {

    private TextView nameView;
    private TextView subtitleView;
    private TextView biographyView;
    private TextView institutionView;
    private ImageView photoView;
    private Chip socialChip;

    /**
     * The dialog and button index are ignored. Any confirmation opens getLn() in whatever app
     * handles ACTION_VIEW for that URI.
     */
    private void openSocialLink(SocialMediaInfo userLinks, DialogInterface dialog, int which) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(userLinks.getLn())));
    }

    /**
     * Runs when the chip is tapped. The link is opened only from the dialog's callback, never
     * directly.
     */
    private void showSocialDialog(SocialMediaInfo userLinks, View v) {
        dialogUtil.showOpenLinkDialog(this, (dialog, which) -> openSocialLink(userLinks, dialog, which));
    }

    /**
     * With an empty or null link the chip is hidden, but the click listener is still attached in
     * both cases.
     */
    private void bindSocialMedia(SocialMediaInfo socialMediaInfo) {
        if (TextUtils.isEmpty(socialMediaInfo.getLn())) {
            socialChip.setVisibility(View.GONE);
        }

        socialChip.setOnClickListener(v -> showSocialDialog(socialMediaInfo, v));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the method returns at once. No fields are filled and no offset
        // listener is registered.
        Delegate delegate = (Delegate) getIntent().getSerializableExtra("delegate");
        if (delegate == null) return;

        if (getAppBarLayout() != null) {
            getAppBarLayout().addOnOffsetChangedListener(this);
        }

        setTitleAsync(delegate.getName());
        nameView.setText(delegate.getName());
        GlideAccessor.glideForFragment(this).load(delegate.getImageUrl())
                .placeholder(R.drawable.ic_speaker_avatar)
                .error(R.drawable.ic_speaker_avatar)
                .apply(new AppRequestOptions().centerCrop())
                .circleCrop()
                .into(photoView);
        // The biography is HTML, so it is converted to styled text before display.
        biographyView.setText(HtmlFormatter.fromHtml(delegate.getBiography()));
        setSubtitle(delegate.getTitle());
        setInstitution(delegate.getInstitution());
        bindSocialMedia(delegate.getSocialMediaInfo());

    }

    @Override
    protected void onAfterBindings() {
        photoView = binding.photo;
        nameView = binding.name;
        biographyView = binding.content.biography;
        subtitleView = binding.title;
        institutionView = binding.institution;
        socialChip = binding.content.socialChip;
    }

    @Override
    protected void initViews() {
        getAppComponent().delegateDetailsBuilder().build()
                .inject(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_delegate_details;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Example: with a total scroll range of 300, an offset of -300 gives 0 and black
        // (collapsed); an offset of -120 gives -180 and transparent.
        if (getToolbar() == null) return;

        final int color = Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0 ?
                R.color.black : R.color.transparent;

        getToolbar().setTitleTextColor(ContextCompat.getColor(this, color));
    }

    public void setSubtitle(String subtitle) {
        // For empty or null input the view keeps whatever visibility the layout gave it. Only
        // non-empty text makes it visible.
        if (TextUtils.isEmpty(subtitle))
            return;

        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setText(subtitle);
    }

    public void setInstitution(String insitution) {
        if (TextUtils.isEmpty(insitution))
            return;

        institutionView.setVisibility(View.VISIBLE);
        institutionView.setText(insitution);
    }
}
