package app.beacon;

import com.cymevo.retrofit.apiServices.TimelineService;

import ge.a_2;

import app.banner.PreferenceStore;

import u5.EventTracker;

/**
 * Provider for BeaconConferenceScanner. Each get() builds a new scanner from values the three
 * providers return at that moment, so nothing is cached here.
 */
public final class BeaconConferenceScannerFactory implements a_2<BeaconConferenceScanner> {
  private final a_2<TimelineService> timelineServiceProvider;

  private final a_2<PreferenceStore> settingsProvider;

  private final a_2<EventTracker> trackerProvider;

  public BeaconConferenceScannerFactory(
      a_2<TimelineService> timelineServiceProvider,
      a_2<PreferenceStore> settingsProvider,
      a_2<EventTracker> trackerProvider) {
    this.timelineServiceProvider = timelineServiceProvider;
    this.settingsProvider = settingsProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public BeaconConferenceScanner get() {
    return newInstance(
        timelineServiceProvider.get(), settingsProvider.get(), trackerProvider.get());
  }

  public static BeaconConferenceScannerFactory create(
      a_2<TimelineService> timelineServiceProvider,
      a_2<PreferenceStore> settingsProvider,
      a_2<EventTracker> trackerProvider) {
    return new BeaconConferenceScannerFactory(
        timelineServiceProvider, settingsProvider, trackerProvider);
  }

  /**
   * A direct construction path that needs no providers. The argument order matches the scanner
   * constructor: timeline service, settings, tracker.
   */
  public static BeaconConferenceScanner newInstance(
      TimelineService timelineService, PreferenceStore settings, EventTracker tracker) {
    return new BeaconConferenceScanner(timelineService, settings, tracker);
  }
}
