/*
 * Builds BeaconConferenceScanner instances from three providers, one for each constructor
 * argument. get pulls a value from each provider per call. The static create wraps the providers
 * in a new factory, while newInstance takes ready-made arguments and calls the constructor
 * directly.
 */
package app.beacon;

import com.cymevo.retrofit.apiServices.TimelineService;

import javax.inject.Provider;

import app.banner.PreferenceStore;

import app.tracking.EventTracker;

public final class BeaconConferenceScannerFactory implements Provider<BeaconConferenceScanner> {
  private final Provider<TimelineService> timelineServiceProvider;

  private final Provider<PreferenceStore> settingsProvider;

  private final Provider<EventTracker> trackerProvider;

  public BeaconConferenceScannerFactory(
      Provider<TimelineService> timelineServiceProvider,
      Provider<PreferenceStore> settingsProvider,
      Provider<EventTracker> trackerProvider) {
    this.timelineServiceProvider = timelineServiceProvider;
    this.settingsProvider = settingsProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public BeaconConferenceScanner get() {
    // Each call asks every provider afresh and builds a new scanner. Whether the three
    // dependencies are shared between scanners depends on what the providers return.
    return newInstance(
        timelineServiceProvider.get(), settingsProvider.get(), trackerProvider.get());
  }

  public static BeaconConferenceScannerFactory create(
      Provider<TimelineService> timelineServiceProvider,
      Provider<PreferenceStore> settingsProvider,
      Provider<EventTracker> trackerProvider) {
    return new BeaconConferenceScannerFactory(
        timelineServiceProvider, settingsProvider, trackerProvider);
  }

  public static BeaconConferenceScanner newInstance(
      TimelineService timelineService, PreferenceStore settings, EventTracker tracker) {
    // The argument order matches the scanner constructor: timeline service, preferences, tracker.
    return new BeaconConferenceScanner(timelineService, settings, tracker);
  }
}
