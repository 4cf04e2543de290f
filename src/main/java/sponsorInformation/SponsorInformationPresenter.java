/*
 * Fills a sponsor's detail screen and answers its buttons. setSponsor must run first, because it
 * stores the sponsor that the phone, website, social, map and check-in actions read. It also
 * starts a background lookup of the sponsor's location, and that result is what enables the map
 * button. A check-in posts the badge code to the conference service off the main thread and, on
 * success, records the sponsor's id in the preferences. Pending lookups and check-ins are held in
 * one CompositeDisposable, which detachView disposes before it drops the view.
 */
package sponsorInformation;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cymevo.MyApplication;
import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.roomDatabase.dao.LocationDao;
import com.cymevo.roomDatabase.models.Location;
import com.cymevo.roomDatabase.models.Sponsor;

import app.banner.PreferenceStore;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows one sponsor, its booth on the map, calls it, and checks visitors in by their badge.
 */
public class SponsorInformationPresenter {
    private SponsorInformationView view;
    private final ConferenceService conferenceService;
    private final LocationDao locationDao;
    private final PreferenceStore prefs;
    /**
     * Holds the location lookup and every check-in call, so detachView can cancel them all at
     * once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Sponsor sponsor;
    private Location location;

    public SponsorInformationPresenter(SponsorInformationView view, ConferenceService conferenceService,
                                       LocationDao locationDao, PreferenceStore prefs) {
        this.view = view;
        this.conferenceService = conferenceService;
        this.locationDao = locationDao;
        this.prefs = prefs;
    }

    public void setSponsor(Sponsor sponsor) {
        this.sponsor = sponsor;
        view.showTitle(sponsor.getName());
        view.loadLogo(sponsor.getLogoUrl());
        if (!TextUtils.isEmpty(sponsor.getSubtitle())) view.showSubtitle(sponsor.getSubtitle(), sponsor.getSubtitleColor());
        // The address wins over the booth when both are set: booth "B12" with an empty address
        // shows "B12", and address "Hall 3" shows "Hall 3" whatever the booth is. If both are
        // empty, no address is shown.
        if (!TextUtils.isEmpty(sponsor.getBooth()) || !TextUtils.isEmpty(sponsor.getAddress())) {
            view.showAddress(TextUtils.isEmpty(sponsor.getAddress()) ? sponsor.getBooth() : sponsor.getAddress());
        }
        view.showDescription(sponsor.getDescription());
        if (!TextUtils.isEmpty(sponsor.getPhone())) view.showPhone(sponsor.getPhone());
        if (!TextUtils.isEmpty(sponsor.getWebsite())) view.showWebsite(sponsor.getWebsite());
        if (!TextUtils.isEmpty(sponsor.getEmail())) view.showEmail(sponsor.getEmail());
        if (!TextUtils.isEmpty(sponsor.getTwitter())) view.showTwitter(sponsor.getTwitter());
        if (!TextUtils.isEmpty(sponsor.getInstagram())) view.showInstagram(sponsor.getInstagram());
        // Only a sponsor with a location id gets a map button. The location is read on the io
        // scheduler and delivered on the main thread, where it is kept for openMap.
        if (sponsor.getLocationId() != null) {
            disposables.add(locationDao.getById(sponsor.getLocationId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(location -> {
                        this.location = location;
                        view.showMapButton();
                    }, MyApplication::logException));
        }
    }

    /**
     * Only stores that the healthcare confirmation was given; the screen itself is not changed
     * here.
     */
    public void confirmHcp() {
        prefs.setHealthcareAccepted(true);
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call.
     */
    public void callPhone() {
        view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sponsor.getPhone())));
    }

    public void openWebsite() {
        view.openWebsite(sponsor.getWebsite());
    }

    public void openTwitter() {
        view.openWebsite(profile("twitter.com/", sponsor.getTwitter()));
    }

    public void openInstagram() {
        view.openWebsite(profile("instagram.com/", sponsor.getInstagram()));
    }

    /**
     * A social account is given as its address or as the name on the site.
     */
    private static String profile(String site, String account) {
        // Anything containing a slash is taken as a full address and passed on unchanged. A bare
        // name such as "expo" becomes "instagram.com/expo".
        return account.contains("/") ? account : site + account;
    }

    /**
     * Google Maps shows the booth's place; otherwise the floor plan opens with the booth marked.
     */
    public void openMap() {
        // A tap does nothing until the location lookup started in setSponsor has delivered.
        if (location == null) return;
        if (prefs.getSettings().useGoogleMaps()) view.onLocationSelected(location);
        else view.openMapScreen(location, sponsor.getName(), sponsor.getBooth());
    }

    public void checkIn(String badge) {
        // An empty or null badge sends nothing and shows no progress.
        if (TextUtils.isEmpty(badge)) return;
        view.showCheckInProgress(true);
        disposables.add(conferenceService.checkIn(sponsor.getId(), new UserPost().setCode(badge))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // The sponsor's id is recorded in the preferences before the view is told to
                    // refresh its check-in state.
                    prefs.addAccessedId(sponsor.getId());
                    view.showCheckInProgress(false);
                    view.showCheckInSuccess();
                    view.updateCheckInState();
                }, e -> {
                    // On failure the progress is hidden and the error goes to the view; nothing is
                    // recorded.
                    view.showCheckInProgress(false);
                    view.onError(e);
                }));
    }

    /**
     * Disposing cancels a running lookup or check-in, so their callbacks cannot reach the view
     * cleared here. A disposed CompositeDisposable also disposes anything added to it later, so
     * the presenter cannot be reused after this call.
     */
    public void detachView() {
        disposables.dispose();
        view = null;
    }
}
