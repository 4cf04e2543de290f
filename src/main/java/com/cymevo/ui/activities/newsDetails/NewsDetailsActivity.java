/*
 * Shows one news article. onCreate takes a News object from the launching intent, or from saved
 * state after recreation. It renders the article's HTML content with images stretched to full
 * width, sets the title and loads the header image through Glide. The view fields are filled by
 * onAfterBindings, and onCreate uses them right after super.onCreate, so the base class must have
 * bound them by then. Scrolling hides or shows the share button, the collapsing app bar controls
 * whether the toolbar title is visible, and sharing sends a URL as plain text.
 */
package com.cymevo.ui.activities.newsDetails;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.cymevo.roomDatabase.models.News;
import com.cymevo.roomDatabase.models.TrackUserAction;
import com.cymevo.ui.customViews.MFloatingActionButton;
import com.cymevo.ui.customViews.NestedScrollViewFixed;
import com.google.android.material.appbar.AppBarLayout;

import app.base.BaseActivity;

import io.navus.timm2021.R;

import app.banner.GlideAccessor;
import app.banner.HtmlFormatter;
import app.banner.HtmlImageGetter;
import app.banner.LinkMovementHelper;

import bindings.ActivityNewsDetailsBinding;

/**
 * Activity which shows the details of the
 * selected article
 */

public class NewsDetailsActivity extends BaseActivity<ActivityNewsDetailsBinding>
      implements NestedScrollView.OnScrollChangeListener, AppBarLayout.OnOffsetChangedListener {

   private ImageView newsImage;
   private AppCompatTextView contentText;
   private TextView titleText;
   private MFloatingActionButton shareButton;
   private NestedScrollViewFixed scrollView;

   /**
    * Article being shown, stored under the key "news_data" both in the intent and in saved state,
    * so recreation keeps the same article; it stays null when the extra is missing.
    */
   private News news;

   @Override
   protected int getLayoutId() {
      return R.layout.activity_news_details;
   }

   @Override
   protected void initViews() {
      // Only builds the screen's component and injects this activity; no view is touched here.
      getAppComponent().newsDetailsComponentFactory().create().inject(this);
   }

   private void onShareButtonClick(View view) {
      shareNews();
   }

   @Override
   public void onScrollChange(NestedScrollView v,
                              int scrollX,
                              int scrollY,
                              int oldScrollX,
                              int oldScrollY) {
      // Any downward movement hides the share button; upward movement or a purely horizontal
      // change shows it again.
      if (scrollY > oldScrollY) {
         shareButton.hide();
      } else {
         shareButton.show();
      }
      // canScrollVertically(-1) is true once the content has moved away from its top, and that
      // flag is handed to the base class.
      setContentEnabled(scrollView.canScrollVertically(-1));
   }

   @Override
   public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
      if (getToolbar() == null) {
         return;
      }
      int color;
      // verticalOffset runs from 0 down to minus the scroll range, so the title turns black only
      // when the bar is fully collapsed (range 300, offset -300); offsets 0 to -299 keep it
      // transparent.
      if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
         color = R.color.black;
      } else {
         color = R.color.transparent;
      }

      // The resource id must be resolved to an actual colour int before the toolbar can use it.
      int color2 = ContextCompat.getColor(this, color);
      getToolbar().setTitleTextColor(color2);
   }

   void shareNews() {
      String externalUrl;
      // With no external URL, the settings website is joined directly to "article/" and the id
      // with no separator added, so id 42 yields the website text followed by article/42.
      if (TextUtils.isEmpty(news.getExternalUrl())) {
         externalUrl = prefs.getSettings().getWebsite() + "article/" + news.getId();
      } else {
         externalUrl = news.getExternalUrl();
      }

      new ShareCompat.IntentBuilder(this)
            .setType("text/plain")
            .setChooserTitle(R.string.share_news)
            .setText(externalUrl)
            .startChooser();
   }

   @Override
   protected boolean shouldHideNavigation() {
      return true;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      shareButton.setOnClickListener(v -> onShareButtonClick(v));
      // A null bundle means a fresh launch, so the article comes from the intent; otherwise it
      // comes from what onSaveInstanceState stored.
      if (savedInstanceState == null) {
         news = (News) getIntent().getSerializableExtra("news_data");
      } else {
         news = (News) savedInstanceState.getSerializable("news_data");
      }
      // Without an article the screen stays empty: no scroll or app bar listeners, no tracking and
      // no image load.
      if (news == null) {
         return;
      }

      CharSequence content;

      // isEmpty covers both null and "". Only tags written exactly as <img src=" get the
      // full-width style; tags with other attributes first are left as they are.
      if (TextUtils.isEmpty(news.getContent())) {
         content = news.getContent();
      } else {
         content = news.getContent().replace("<img src=\"", "<img style=\"width: 100%\" src=\"");
      }

      if (!TextUtils.isEmpty(content)) {
         // HtmlImageGetter is tied to the content view so that inline images can be fetched for
         // it, and the null tag handler leaves unknown tags to the default parsing.
         content = Html.fromHtml(content.toString(), new HtmlImageGetter(binding.newsContent.contentText), null);
      }
      contentText.setText(content);
      // Without this movement method, links inside the rendered HTML would not respond to taps.
      contentText.setMovementMethod(LinkMovementHelper.getInstance(this));
      titleText.setText(news.getTitle());

      // The layout may have no app bar; without one, the title colour simply never changes.
      if (getAppBarLayout() != null) {
         getAppBarLayout().addOnOffsetChangedListener(this);
      }
      scrollView.setOnScrollChangeListener(this);
      // Both tracking calls identify the article by its id as a string.
      trackUserAction(new TrackUserAction("SHOWN", String.valueOf(news.getId()), "Article", null));
      trackAction(String.valueOf(news.getId()), "News");

      // The header image is loaded only when both the resource and its normal image exist;
      // otherwise the image view keeps its layout default.
      if (news.getResource() != null && news.getResource().getNormalImage() != null) {
         GlideAccessor.glideFor(this)
               .load(HtmlFormatter
                     .formatUrl(news.getResource().getNormalImage()))
               .placeholder(R.drawable.ic_placeholder_news)
               .dontAnimate()
               .into(newsImage);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The same key as the intent extra, so onCreate reads both sources identically.
      outState.putSerializable("news_data", news);
   }

   @Override
   protected void onAfterBindings() {
      // Copies the bound views into fields that onCreate and the listeners use.
      newsImage = binding.newsImage;
      contentText = binding.newsContent.contentText;
      titleText = binding.newsContent.titleText;
      shareButton = binding.shareButton;
      scrollView = binding.newsContent.scrollView;
   }

   @Override
   public void onClick(View view) {
      // Adds nothing to the base class click handling.
      super.onClick(view);
   }
}
