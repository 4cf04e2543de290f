/*
 * Looks up the conference whose id is stored in preferences and, if it passes every check, starts
 * beacon ranging and throttled view tracking. scanConference fetches the conference on the IO
 * scheduler and filters it by location permission, non-empty start and end strings, and the active
 * window. Only then does it switch to the main thread and call startBeaconScan. That method
 * registers beaconCallback and subscribes rangeSubject to the tracker. The callback feeds ranged
 * beacon ids into rangeSubject, and stopScan clears the tracking subscriptions. The DateFormatter
 * overrides hand each call to the interface's default method.
 */
package app.beacon;

import android.Manifest;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cymevo.retrofit.apiServices.TimelineService;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconManager;
import com.valtenor.sdk.BCBeaconManagerCallback;
import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.models.Conference;
import com.cymevo.roomDatabase.models.TrackUserAction;
import com.cymevo.utils.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.base.ClickListener;
import app.banner.PreferenceStore;
import app.tracking.EventTracker;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

public class BeaconConferenceScanner implements DateFormatter {

    /**
     * Carries beacon ids from beaconCallback to the tracking subscription. A PublishSubject
     * replays nothing, so ids emitted before scheduleRangeTracking subscribes are never tracked.
     */
    final PublishSubject<String> rangeSubject = PublishSubject.create();

    /**
     * Collects the tracking subscription added by each startBeaconScan call, so stopScan can end
     * all of them at once.
     */
    private final CompositeDisposable rangeDisposables = new CompositeDisposable();

    private EventTracker trackingRepository;

    private TimelineService conferenceRepository;

    private PreferenceStore settingsRepository;

    public BeaconConferenceScanner(TimelineService conferenceRepository, PreferenceStore settingsRepository, EventTracker trackingRepository) {
        this.conferenceRepository = conferenceRepository;
        this.settingsRepository = settingsRepository;
        this.trackingRepository = trackingRepository;
    }

    /**
     * The result depends only on whether fine location is granted to the application context of
     * the view.
     */
    private static boolean hasLocationPermission(ClickListener view, Conference conference) {
        return androidx.core.content.ContextCompat.checkSelfPermission(view.getContext().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one fails this check and the
     * matching end-time check.
     */
    private static boolean hasStartTime(Conference conference) {
        return !TextUtils.isEmpty(conference.getStartsAt());
    }

    private static boolean hasEndTime(Conference conference) {
        return !TextUtils.isEmpty(conference.getEndsAt());
    }

    /**
     * A null from either parse makes the conference inactive. Otherwise each bound passes either
     * through the chatkit isToday check on that date or by strict comparison: now after start, now
     * before end.
     */
    private boolean isConferenceActive(Conference conference) {
        // The isToday branches compare only the calendar day. So a conference starting later today
        // already passes the start bound, and one ending earlier today still passes the end bound.
        Date currentDate = Calendar.getInstance().getTime();
        Date dateBefore = formatToConferenceDate(conference.getEndsAt());
        Date dateAfter = formatToConferenceDate(conference.getStartsAt());
        return dateBefore != null && dateAfter != null && (com.stfalcon.chatkit.utils.DateFormatter.isToday(dateAfter) || currentDate.after(dateAfter)) && (com.stfalcon.chatkit.utils.DateFormatter.isToday(dateBefore) || currentDate.before(dateBefore));
    }

    private void startBeaconScan(ClickListener view, Conference conference) {
        // A new manager is created on every call, and the shared beaconCallback is registered on
        // it.
        BCBeaconManager manager = new BCBeaconManager();
        manager.registerCallback(beaconCallback);
        view.startBeacons();
        // Subscribes the tracker only after the view has been asked to start beacons.
        scheduleRangeTracking();
    }

    // Tracks at most once every two minutes
    private boolean shouldTrackRange(String beaconSid) {
        // Example: with a stored time of 1,000,000 ms and now at 1,090,000 ms, the gap is 90,000,
        // which is not above 120,000, so the id is dropped. At 1,121,000 ms the gap is 121,000 and
        // the id passes.
        long timeSinceLastTrack = System.currentTimeMillis() - settingsRepository.getBeaconTime();
        return timeSinceLastTrack > 2 * 60 * 1000;
    }

    private void trackBeaconView(String beaconSid) {
        // The stored time is set only here, so ids dropped by shouldTrackRange do not push the
        // two-minute window forward.
        settingsRepository.setBeaconTime(System.currentTimeMillis());
        // Records a "VIEWED" action of type "Beacon" for this beacon id and the stored device id.
        // String.valueOf turns a null id into the text "null".
        trackingRepository.track(new TrackUserAction("VIEWED", String.valueOf(beaconSid), "Beacon", settingsRepository.getDeviceId()));
    }

    private void scheduleRangeTracking() {
        // The throttle filter runs before the subscriber, so each id that reaches trackBeaconView
        // has already passed the time check.
        rangeDisposables.add(
                rangeSubject
                        .filter(beaconSid -> shouldTrackRange(beaconSid))
                        .subscribeOn(Schedulers.io())
                        .subscribe(beaconSid -> trackBeaconView(beaconSid))
        );
    }

    public void stopScan() {
        // clear disposes the tracking subscriptions but leaves the composite usable, so a later
        // scanConference can add new ones.
        rangeDisposables.clear();
    }

    /**
     * Shared by every manager that startBeaconScan creates.
     */
    private final BCBeaconManagerCallback beaconCallback = new BCBeaconManagerCallback() {
        @Override
        public void didRangeValteNorBeacons(List<BCBeacon> nearbyBeaconsList) {
            // Each ranging callback emits the id of the first beacon ranged; the SDK calls back
            // only with a non-empty list.
            rangeSubject.onNext(nearbyBeaconsList.get(0).getBeaconID());
        }
    };

    public void scanConference(ClickListener view) {
        // Any check that fails simply drops the conference, so nothing starts and nothing is
        // logged. Only errors reach logException. The permission check runs first, so dates are
        // not parsed when location is not granted.
        conferenceRepository.getConference(settingsRepository.getConferenceId())
                .subscribeOn(Schedulers.io())
                .filter(conference -> hasLocationPermission(view, conference))
                .filter(conference -> hasStartTime(conference))
                .filter(conference -> hasEndTime(conference))
                .filter(conference -> isConferenceActive(conference))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(conference -> startBeaconScan(view, conference),
                        MyApplication::logException);
    }

    /**
     * Every override below only calls DateFormatter.super, so its behaviour is exactly that of the
     * interface default.
     */
    @Override
    public String format(Date date, DateFormatter.Format format) {
        return DateFormatter.super.format(date, format);
    }

    @Override
    public String format(Date date, String pattern) {
        return DateFormatter.super.format(date, pattern);
    }

    @Override
    public String formatMillisToTimer(long millis) {
        return DateFormatter.super.formatMillisToTimer(millis);
    }

    /**
     * isConferenceActive uses this to parse the start and end strings.
     */
    @Override
    public Date formatToConferenceDate(String date) {
        return DateFormatter.super.formatToConferenceDate(date);
    }

    @Override
    public Date formatToDateFromDatabaseString(String date) {
        return DateFormatter.super.formatToDateFromDatabaseString(date);
    }

    @Override
    public String formatToDateShort(Date date) {
        return DateFormatter.super.formatToDateShort(date);
    }

    @Override
    public String formatToFullDate(String date) {
        return DateFormatter.super.formatToFullDate(date);
    }

    @Override
    public String formatToTabDate(String date) {
        return DateFormatter.super.formatToTabDate(date);
    }

    @Override
    public String formatToTime(Date date, PreferenceStore preferences) {
        return DateFormatter.super.formatToTime(date, preferences);
    }

    @Override
    public Date getCurrentTimeAsDate() {
        return DateFormatter.super.getCurrentTimeAsDate();
    }

    @Override
    public String getCurrentTimeAsString() {
        return DateFormatter.super.getCurrentTimeAsString();
    }

    @Override
    public long getCurrentTimeInMills() {
        return DateFormatter.super.getCurrentTimeInMills();
    }

    @Override
    public Date getDateFromString(String date, DateFormatter.Format format) {
        return DateFormatter.super.getDateFromString(date, format);
    }

    @Override
    public String getDateShort() {
        return DateFormatter.super.getDateShort();
    }

    @Override
    public String getEndTime(PreferenceStore preferences) {
        return DateFormatter.super.getEndTime(preferences);
    }

    @Override
    public Date getEndsAt() {
        return DateFormatter.super.getEndsAt();
    }

    @Override
    public String getStartTime(PreferenceStore preferences) {
        return DateFormatter.super.getStartTime(preferences);
    }

    @Override
    public Date getStartsAt() {
        return DateFormatter.super.getStartsAt();
    }

    @Override
    public long getTimeInMills(String date) {
        return DateFormatter.super.getTimeInMills(date);
    }

    @Override
    public boolean isSameDay(Calendar first, Calendar second) {
        return DateFormatter.super.isSameDay(first, second);
    }

    @Override
    public boolean isSameDay(Date first, Date second) {
        return DateFormatter.super.isSameDay(first, second);
    }

    @Override
    public boolean isSameYear(Calendar first, Calendar second) {
        return DateFormatter.super.isSameYear(first, second);
    }

    @Override
    public boolean isSameYear(Date first, Date second) {
        return DateFormatter.super.isSameYear(first, second);
    }

    @Override
    public boolean isToday(Date date) {
        return DateFormatter.super.isToday(date);
    }

    @Override
    public Boolean isTodayDatabaseString(String date) {
        return DateFormatter.super.isTodayDatabaseString(date);
    }
}
