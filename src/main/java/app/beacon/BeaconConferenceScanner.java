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
import java.util.Random;

import app.base.ClickListener;
import app.banner.DateFormatterDefaults;
import app.banner.PreferenceStore;
import u5.EventTracker;

public class BeaconConferenceScanner implements DateFormatter {

    /**
     * Each ranging callback pushes a value here, and scheduleRangeTracking subscribes to it.
     */
    final rd.a_2<Integer> rangeSubject = rd.a_2.v0();

    private EventTracker trackingRepository;

    private TimelineService conferenceRepository;

    private PreferenceStore settingsRepository;

    public BeaconConferenceScanner(TimelineService conferenceRepository, PreferenceStore settingsRepository, EventTracker trackingRepository) {
        this.conferenceRepository = conferenceRepository;
        this.settingsRepository = settingsRepository;
        this.trackingRepository = trackingRepository;
    }

    /**
     * Checks fine location against the application context; the conference argument is not read.
     */
    private static boolean hasLocationPermission(ClickListener view, Conference conference) {
        return androidx.core.content.a_2.a(view.getContext().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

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
        Date currentDate = Calendar.getInstance().getTime();
        Date dateBefore = formatToConferenceDate(conference.getEndsAt());
        Date dateAfter = formatToConferenceDate(conference.getStartsAt());
        return dateBefore != null && dateAfter != null && (com.stfalcon.chatkit.utils.DateFormatter.isToday(dateAfter) || currentDate.after(dateAfter)) && (com.stfalcon.chatkit.utils.DateFormatter.isToday(dateBefore) || currentDate.before(dateBefore));
    }

    /**
     * Each call registers on a new manager and calls scheduleRangeTracking again, which adds
     * another subscription to rangeSubject.
     */
    private void startBeaconScan(ClickListener view, Conference conference) {
        BCBeaconManager manager = new BCBeaconManager();
        manager.registerCallback(beaconCallback);
        view.showScanning();
        scheduleRangeTracking();
    }

    // Tracks at most once every two minutes
    private boolean shouldTrackRange(Integer beaconSid) {
        // Example: a last track at 1,000,000 ms and now at 1,100,000 ms gives 100,000, which is
        // below 120,000, so nothing is tracked. If getBeaconTime returns 0, the first emission
        // passes.
        long timeSinceLastTrack = System.currentTimeMillis() - settingsRepository.getBeaconTime();
        // The comparison is strict, so exactly 120,000 ms since the last track is still rejected.
        return timeSinceLastTrack > 2 * 60 * 1000;
    }

    private void trackBeaconView(Integer beaconSid) {
        // The timestamp is saved before the event is sent, so the two-minute window starts at this
        // call.
        settingsRepository.setBeaconTime(System.currentTimeMillis());
        // Records a VIEWED action with target type Beacon, the value as its id and the stored
        // device id.
        trackingRepository.track(new TrackUserAction("VIEWED", String.valueOf(beaconSid), "Beacon", settingsRepository.getDeviceId()));
    }

    private void scheduleRangeTracking() {
        // The two-minute check runs before trackBeaconView, and trackBeaconView is what resets the
        // stored time.
        uc.q_2.q(
                rangeSubject
                        .B(beaconSid -> shouldTrackRange(beaconSid))
                        .j0(qd.a_2.c())
                        .f0(beaconSid -> trackBeaconView(beaconSid))
        );
    }

    public void stopScan() {
        rangeSubject.a();
    }

    private final BCBeaconManagerCallback beaconCallback = new BCBeaconManagerCallback() {
        @Override
        public void didRangeValteNorBeacons(List<BCBeacon> nearbyBeaconsList) {
            // Each ranging callback emits a fresh random integer; the beacon list itself is not
            // read.
            rangeSubject.e(new Random().nextInt());
        }
    };

    /**
     * Start and end are checked for non-empty text before isConferenceActive parses them. Any
     * error in the chain goes to MyApplication.handleError.
     */
    public void scanConference(ClickListener view) {
        uc.q_2.q(conferenceRepository.getConference(settingsRepository.getConferenceId())
                .z(qd.a_2.c())
                .m(conference -> hasLocationPermission(view, conference))
                .h(conference -> hasStartTime(conference))
                .h(conference -> hasEndTime(conference))
                .h(conference -> isConferenceActive(conference))
                .m(wc.a_2.a())
                .o(conference -> startBeaconScan(view, conference),
                        MyApplication::handleError));
    }

    @Override
    public String format(Date date, DateFormatter.Format format) {
        // This and every DateFormatter method below forward to DateFormatterDefaults, passing this
        // scanner as the formatter.
        return DateFormatterDefaults.format(this, date, format);
    }

    @Override
    public String format(Date date, String pattern) {
        return DateFormatterDefaults.format(this, date, pattern);
    }

    @Override
    public String formatMillisToTimer(long millis) {
        return DateFormatterDefaults.formatMillisToTimer(this, millis);
    }

    @Override
    public Date formatToConferenceDate(String date) {
        return DateFormatterDefaults.formatToConferenceDate(this, date);
    }

    @Override
    public Date formatToDateFromDatabaseString(String date) {
        return DateFormatterDefaults.formatToDateFromDatabaseString(this, date);
    }

    @Override
    public String formatToDateShort(Date date) {
        return DateFormatterDefaults.formatToDateShort(this, date);
    }

    @Override
    public String formatToFullDate(String date) {
        return DateFormatterDefaults.formatToFullDate(this, date);
    }

    @Override
    public String formatToTabDate(String date) {
        return DateFormatterDefaults.formatToTabDate(this, date);
    }

    @Override
    public String formatToTime(Date date, PreferenceStore preferences) {
        return DateFormatterDefaults.formatToTime(this, date, preferences);
    }

    @Override
    public Date getCurrentTimeAsDate() {
        return DateFormatterDefaults.getCurrentTimeAsDate(this);
    }

    @Override
    public String getCurrentTimeAsString() {
        return DateFormatterDefaults.getCurrentTimeAsString(this);
    }

    @Override
    public long getCurrentTimeInMills() {
        return DateFormatterDefaults.getCurrentTimeInMills(this);
    }

    @Override
    public Date getDateFromString(String date, DateFormatter.Format format) {
        return DateFormatterDefaults.getDateFromString(this, date, format);
    }

    @Override
    public String getDateShort() {
        return DateFormatterDefaults.getDateShort(this);
    }

    @Override
    public String getEndTime(PreferenceStore preferences) {
        return DateFormatterDefaults.getEndTime(this, preferences);
    }

    @Override
    public Date getEndsAt() {
        return DateFormatterDefaults.getEndsAt(this);
    }

    @Override
    public String getStartTime(PreferenceStore preferences) {
        return DateFormatterDefaults.getStartTime(this, preferences);
    }

    @Override
    public Date getStartsAt() {
        return DateFormatterDefaults.getStartsAt(this);
    }

    @Override
    public long getTimeInMills(String date) {
        return DateFormatterDefaults.getTimeInMills(this, date);
    }

    @Override
    public boolean isSameDay(Calendar first, Calendar second) {
        return DateFormatterDefaults.isSameDay(this, first, second);
    }

    @Override
    public boolean isSameDay(Date first, Date second) {
        return DateFormatterDefaults.isSameDay(this, first, second);
    }

    @Override
    public boolean isSameYear(Calendar first, Calendar second) {
        return DateFormatterDefaults.isSameYear(this, first, second);
    }

    @Override
    public boolean isSameYear(Date first, Date second) {
        return DateFormatterDefaults.isSameYear(this, first, second);
    }

    @Override
    public boolean isToday(Date date) {
        return DateFormatterDefaults.isToday(this, date);
    }

    @Override
    public Boolean isTodayDatabaseString(String date) {
        return DateFormatterDefaults.isTodayDatabaseString(this, date);
    }
}
