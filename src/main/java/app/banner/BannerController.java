/*
 * Fetches banners from the server for named slots (Top Banner, Bottom Banner, any other name kept
 * as the poster slot, and a popup), shows them in image views or a dialog, and records each show
 * and click through the event tracker. A slot's rotation polls getNextBanner on a timer, saves
 * each result in the preference store and loads its image; a failed fetch falls back to the last
 * saved banner for that slot. The popup is fetched once and shown in a dialog after its image
 * loads. Both public entry points add their subscription to the BaseActivity's resume disposables,
 * so the Context passed in must be a BaseActivity.
 */
package app.banner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.load.DataSource;
import com.cymevo.MyApplication;
import com.cymevo.models.Banner;
import com.cymevo.models.wrappers.ObjectDataWrapper;
import com.cymevo.retrofit.apiServices.BannerService;
import com.cymevo.roomDatabase.models.TrackUserAction;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.landingHome.LandingActivity;
import com.cymevo.ui.activities.landingHome.NavusLandingActivity;

import app.base.BaseActivity;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import io.navus.timm2021.R;

import java.util.concurrent.TimeUnit;

import app.tracking.EventTracker;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;


public class BannerController {
    /**
     * Source of the banner interval, conference id and healthcare flag, and the store for the last
     * banner shown in each slot.
     */
    private PreferenceStore settings;
    private EventTracker tracker;
    private BannerService bannerService;
    private ActionRouter actionRouter;

    public BannerController(PreferenceStore settings, EventTracker tracker, BannerService bannerService, ActionRouter actionRouter) {
        this.settings = settings;
        this.tracker = tracker;
        this.bannerService = bannerService;
        this.actionRouter = actionRouter;
    }

    /**
     * Draws a banner with a slot-specific placeholder: Bottom Banner gets the bottom drawable and
     * any other name the top one. Both listener callbacks return false so Glide still sets the
     * image or error itself; the SHOWN event and click wiring happen only after a successful load,
     * so a failed image records nothing.
     */
    private void loadBannerImage(Context context, ImageView imageBanner, Banner banner, String name) {
        if (banner == null) return;
        if (((Activity) context).isDestroyed()) return;
        int placeholder = name.equals("Bottom Banner") ? R.drawable.ic_bottom_banner : R.drawable.ic_top_banner;
        GlideAccessor.glideFor(context)
                .asDrawable().placeholder(placeholder)
                .withPreload()
                .load(banner.getUrl())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The load can finish after the screen has closed, so a destroyed Activity
                        // skips tracking and click setup.
                        if (((Activity) context).isDestroyed()) return false;
                        trackAction(new TrackUserAction("SHOWN",
                                String.valueOf(banner.getId()), "Banner", null));
                        if (TextUtils.isEmpty(banner.getExternalUrl())) {
                            // setOnClickListener makes a view clickable even when given null, so
                            // setClickable(false) has to come after it, not before.
                            imageBanner.setOnClickListener(null);
                            imageBanner.setClickable(false);
                            return false;
                        }
                        openBannerLink(imageBanner, banner.getExternalUrl(), context, banner.getId());
                        return false;
                    }
                }).into(imageBanner);
    }

    /**
     * Preloads the popup image into Glide's cache and builds the dialog only once it is ready, so
     * a failed load shows no dialog. The ready drawable is then loaded into the dialog's view as a
     * model; the dialog cannot be cancelled by back or outside touch, so only the close button
     * dismisses it, and the show time is saved to settings before the link is attached.
     */
    private void showSponsorAd(Context context, Banner banner) {
        if (((Activity) context).isDestroyed()) return;
        View adView = LayoutInflater.from(context).inflate(R.layout.sponsor_ad_layout, null);
        ImageView imageView = adView.findViewById(R.id.sponsor_ad);
        GlideAccessor.glideFor(context)
                .asDrawable().load(banner.getUrl())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (((Activity) context).isDestroyed()) return false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        GlideAccessor.glideFor(context)
                                .asDrawable()
                                .withPlaceholder(drawable)
                                .into(imageView);
                        builder.setView(adView)
                                .setPositiveButton(R.string.close, null)
                                .setCancelable(false);
                        Dialog dialog = builder.create();
                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        dialog.show();
                        // save time of popup
                        settings.setTimeOfPopupBanner(System.currentTimeMillis());
                        trackAction(new TrackUserAction("SHOWN",
                                String.valueOf(banner.getId()), "Banner", null));
                        if (TextUtils.isEmpty(banner.getExternalUrl())) return false;
                        openBannerLink(imageView, banner.getExternalUrl(), context, banner.getId());
                        return false;
                    }
                }).preload();
    }

    /**
     * Landing screens ask for banners with no conference (null); every other screen passes the
     * conference id from settings.
     */
    private Integer resolvePosition(Context context) {
        return (context instanceof LandingActivity || context instanceof NavusLandingActivity) ? null : settings.getConferenceId();
    }

    /**
     * Popup filter: drops a result that arrives after the Activity was destroyed.
     */
    private static boolean isActivityAlive(Context context, Banner it) {
        return !((Activity) context).isDestroyed();
    }

    /**
     * Drops a popup banner whose image URL is null or empty, since there would be nothing to show.
     */
    private static boolean hasUrl(Banner it) {
        return !TextUtils.isEmpty(it.getUrl());
    }

    private void onPopupLoaded(Context context, Banner banner) {
        showSponsorAd(context, banner);
    }

    /**
     * On a HomeActivity a failed popup fetch opens the schedule instead; other screens only log
     * the error.
     */
    private static void onPopupError(Context context, Throwable e) {
        MyApplication.logException(e);
        if (context instanceof HomeActivity) {
            HomeActivity activity = (HomeActivity) context;
            activity.openSchedule();
        }
    }

    /**
     * Called on each interval tick; the slot name and position select the banner, and the
     * healthcare flag is sent as 1 or 0.
     */
    private ObservableSource<ObjectDataWrapper<Banner>> fetchNextBanner(String name, Context context, Long ignored) {
        return bannerService.getNextBanner(name, resolvePosition(context), settings.getHealthcare() ? 1 : 0);
    }

    /**
     * Rotation filter: a banner arriving after the Activity was destroyed is dropped before it
     * reaches onBannerShown.
     */
    private static boolean isActivityRunning(Context context, Banner banner) {
        return !((Activity) context).isDestroyed();
    }

    /**
     * Runs when the rotation subscribes, so the view stays unclickable until a loaded banner with
     * a link re-enables it through openBannerLink.
     */
    private static void disableClick(ImageView imageBanner, Disposable it) {
        imageBanner.setClickable(false);
    }

    /**
     * Success path of each rotation tick: the banner is saved before loading so that a later
     * failed fetch can restore it.
     */
    private void onBannerShown(String name, Context context, ImageView imageBanner, Banner banner) {
        MyApplication.logEvent("BANNER", "SHOWN");
        saveBanner(name, banner);
        loadBannerImage(context, imageBanner, banner, name);
    }

    /**
     * Error path for a failed fetch: redraws the slot's last saved banner, if any. In the rotation
     * each fetch's error is swallowed after this runs, so the timer keeps polling; a null payload
     * from getData also lands here, since RxJava 2 rejects null values.
     */
    private void onBannerError(Context context, ImageView imageBanner, String name, Throwable e) {
        restoreBanner(context, imageBanner, name);
        MyApplication.logException(e);
    }

    /**
     * Records CLICKED, then hands the banner's external URL to the router.
     */
    private void onBannerClicked(int bannerId, Context context, String url, View view) {
        trackAction(new TrackUserAction("CLICKED", String.valueOf(bannerId), "Banner", null));
        actionRouter.openUrl(context, url);
    }

    /**
     * Uses the same name-to-slot mapping as saveBanner, where every name other than Top Banner and
     * Bottom Banner shares the poster slot; keep the two in step or a restore reads a slot that
     * was never written.
     */
    private void restoreBanner(Context context, ImageView imageBanner, String name) {
        Banner banner;
        if (name.equals("Top Banner")) {
            banner = settings.getTopBanner();
        } else if (name.equals("Bottom Banner")) {
            banner = settings.getBottomBanner();
        } else {
            banner = settings.getTopBannerPoster();
        }
        if (banner == null) return;
        loadBannerImage(context, imageBanner, banner, name);
    }

    private void saveBanner(String name, Banner banner) {
        if (name.equals("Top Banner")) {
            settings.setTopBanner(banner);
        } else if (name.equals("Bottom Banner")) {
            settings.setBottomBanner(banner);
        } else {
            settings.setTopBannerPoster(banner);
        }
    }

    // fetches a new banner every banner interval while the activity is alive
    public void startBannerRotation(final Context context, final ImageView imageBanner, final String name) {
        ((BaseActivity) context).getResumeDisposables().
                add(Observable.interval(0, settings.getSettings().getBannerInterval(), TimeUnit.SECONDS)
                        .retry()
                        .subscribeOn(Schedulers.io())
                        .flatMap(it -> Observable.wrap(fetchNextBanner(name, context, it))
                                .map(ObjectDataWrapper::getData)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError(e -> onBannerError(context, imageBanner, name, e))
                                .onErrorResumeNext(Observable.<Banner>empty()))
                        .filter(it -> isActivityRunning(context, it))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(it -> disableClick(imageBanner, it))
                        .subscribe(banner -> onBannerShown(name, context, imageBanner, banner),
                                e -> onBannerError(context, imageBanner, name, e)));
    }

    /**
     * The click listener captures this banner's id and URL, replacing any listener an earlier
     * banner set on the same view.
     */
    void openBannerLink(ImageView imageBanner, String url, Context context, int bannerId) {
        if (imageBanner == null) return;
        imageBanner.setClickable(true);
        imageBanner.setOnClickListener(v -> onBannerClicked(bannerId, context, url, v));
    }

    /**
     * Runs one popup fetch, skipped entirely when settings report no banners. Unlike the rotation
     * it always passes the conference id, even on landing screens; it fetches on the io scheduler,
     * shows the result on the main thread, yields nothing for an empty URL or destroyed Activity,
     * and sends errors to onPopupError.
     */
    public void loadPopupBanner(Context context) {
        if (!settings.getSettings().hasBanners()) return;
        ((BaseActivity) context).getResumeDisposables().
                add(bannerService.getNextBanner("Popup Banner", settings.getConferenceId(), settings.getHealthcare() ? 1 : 0)
                        .map(ObjectDataWrapper::getData)
                        .subscribeOn(Schedulers.io())
                        .filter(it -> isActivityAlive(context, it))
                        .filter(it -> hasUrl(it))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(banner -> onPopupLoaded(context, banner),
                                e -> onPopupError(context, e)));
    }

    void trackAction(TrackUserAction action) {
        tracker.track(action);
    }

}
