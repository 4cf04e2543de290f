/*
 * Connects the SDK's internal beacon cache, visit tracker, site cache and region manager to one
 * app-supplied BCBeaconManagerCallback. registerCallback stores the callback weakly and attaches
 * this instance's listeners through init, either at once when the service context exists or later
 * when the service reports it has started. Every internal event becomes a Runnable posted to the
 * main looper, and the callback is looked up only when that Runnable runs, so a callback cleared
 * in the meantime receives nothing. Region monitoring uses the region manager directly and does
 * not depend on being attached.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interacts with the ValteNor Service to get information about nearby ValteNor Beacons and Eddystone beacons.
 */
public class BCBeaconManager{
	protected static final String TAG = "BCBeaconManager";
	/**
	 * Random per instance; it keys this manager's beacon listener and service-callback
	 * registrations, so removal by this tag touches only this instance's entries.
	 */
	private String uniqueTag = UUID.randomUUID().toString();
    /**
     * Set true by init and false by cleanUp and onDidStopService; onDidStartService reads it so
     * that init does not run twice.
     */
    private Boolean bAttached = false;

	private BeaconCacheManager mBeaconManagerInternal;
	// Taken from the registry at once, so regions can be monitored before the service has started.
	private BCBeaconRegionManager mBeaconRegionManager = ServiceRegistry.getInstance().getBeaconRegionManager();
	private VisitTracker mVisitTracker;
	private SiteCacheManager mSiteManagerInternal;

	/**
	 * Held weakly, so this manager does not keep the app's callback alive; once cleared or
	 * collected, get returns null and deliveries are dropped.
	 */
	private WeakReference<BCBeaconManagerCallback> mBeaconManagerCallback;

    private Handler mHandler;

	/**
	 * Creates an BCBeaconManager instance.
	 */
	public BCBeaconManager(){
        // Bound to the main looper whichever thread builds the manager, so every delivery runs on
        // the main thread.
        mHandler = new Handler(Looper.getMainLooper());
	}

    /**
     * @return A list of monitored regions.
     */
    public List<BCBeaconRegion> getMonitoredBeaconRegions(){
        // Regions not flagged app-managed are left out; startMonitoringBeaconRegion sets that flag
        // on each region it adds.
        return ListFilters.filterRegionsByAppManaged(mBeaconRegionManager.getBeaconRegions(), true);
    }

    /**
     * @return True if attached to Callback's Service, false if not.
     */
    public boolean isAttached() {
        synchronized (this.bAttached) {
            return this.bAttached;
        }
    }

    /**
     * Each removal runs only if init has set that component; the fields themselves stay set, so
     * requestStateForBeacon can still query them after unregistering.
     */
    private void cleanUp() {
        if (mBeaconManagerInternal != null) {
            mBeaconManagerInternal.removeBeaconListener(uniqueTag);
        }

        if (mVisitTracker != null) {
            mVisitTracker.removeObserver(this);
        }

        if (mSiteManagerInternal != null) {
            mSiteManagerInternal.removeListener(this);
        }

        this.bAttached = false;
    }

    /**
     * Returns null when no callback was registered, or after unregisterCallback or garbage
     * collection; every delivery checks for null.
     */
    private BCBeaconManagerCallback getBeaconManagerCallback(){
        BCBeaconManagerCallback bcBAcb = null;
        if (mBeaconManagerCallback != null) {
            synchronized (mBeaconManagerCallback) {
                bcBAcb = mBeaconManagerCallback.get();
            }
        }
        return bcBAcb;
    }

	/**
	 * Matches serial numbers ignoring case; for example, the list ["abc1"] matches a beacon whose
	 * serial is "ABC1". Empty strings in the list never match, and a null or empty list gives no
	 * predicate at all.
	 */
	private BCPredicate<BCBeaconInternal> getPredicateForFilteringBySerialNumber(final List<String> mSerialNumbers){
		if (mSerialNumbers != null && mSerialNumbers.size() > 0){
			return new BCPredicate<BCBeaconInternal>() {
				@Override
				public boolean apply(BCBeaconInternal bcBeaconInternal) {
					for (String serialNumber : mSerialNumbers){
						if (!serialNumber.isEmpty() && serialNumber.equalsIgnoreCase(bcBeaconInternal.getSerialNumber())){
							return true;
						}
					}
					return false;
				}
			};
		}
		return null;
	}

	private BeaconListener mBeaconManagerInternalCallback = new BeaconListener() {
		@Override
		public void onDidStopDiscovering() {
			// The listener removes itself, so no further ranging or discovery events reach this
			// manager until init runs again.
			if (mBeaconManagerInternal != null) {
				mBeaconManagerInternal.removeBeaconListener(uniqueTag);
			}
		}

		@Override
		public void onDidRangeIBeacons(final List<? extends BCBeacon> beacons) {
			// Null or empty lists are dropped, so the app never gets an empty ranging callback.
			if (beacons != null && beacons.size() > 0) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback bcBAcb = getBeaconManagerCallback();
                        if (bcBAcb != null) {
                            bcBAcb.didRangeIBeacons(beacons);
                        }
                    }
                });
			}
		}

		@Override
		public void onDidRangeBeacons(final List<? extends BCBeacon> beacons) {
			if (beacons != null && beacons.size() > 0) {
                // Posted as a new ArrayList copy, so later changes to the source list do not reach
                // the callback; the iBeacon, Eddystone and newborn paths pass the received list as
                // is.
                final ArrayList<BCBeacon> notificationBeacons = new ArrayList<>(beacons);

                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback bcBAcb = getBeaconManagerCallback();
                        if (bcBAcb != null) {
                            bcBAcb.didRangeBeacons(notificationBeacons);
                        }
                    }
                });
			}
		}

		@Override
		public void onDidRangeValteNorBeacons(final List<? extends BCBeacon> beacons) {
			if (beacons != null && beacons.size() > 0) {
                final ArrayList<BCBeacon> notificationBeacons = new ArrayList<>(beacons);

                runAsync(new Runnable() {
                    @Override
                    public void run() {

                        BCBeaconManagerCallback bcBAcb = getBeaconManagerCallback();
                        if (bcBAcb != null) {
                            bcBAcb.didRangeValteNorBeacons(notificationBeacons);
                        }
                    }
                });
			}
		}

        @Override
        public void onDidRangeEddystoneBeacons(final List<? extends BCBeacon> beacons) {
            if (beacons != null && beacons.size() > 0) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback bcBAcb = getBeaconManagerCallback();
                        if (bcBAcb != null){
                            bcBAcb.didRangeEddystoneBeacons(beacons);
                        }
                    }
                });
            }
        }

        @Override
        public void onDidRangeNewBornBeacons(final List<? extends BCBeacon> beacons) {
            if (beacons != null && beacons.size() > 0) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback bcBAcb = getBeaconManagerCallback();
                        if (bcBAcb != null){
                            bcBAcb.didRangeNewbornBeacons(beacons);
                        }
                    }
                });
            }
        }

		@Override
		public void onDidDiscoverBeacon(BCBeaconInternal beacon) {
			// Only beacons with a discovered Eddystone URL frame are reported.
			if (beacon != null && beacon.hasDiscoveredEddystoneURLFrame() && beacon.getEddystone() != null) {
				try {
                    // The URL is parsed before posting; a malformed one is logged and produces no
                    // callback.
                    final URL url = new URL(beacon.getEddystone().getURL());
                    runAsync(new Runnable() {
						@Override
						public void run() {
							BCBeaconManagerCallback bcBmcb = getBeaconManagerCallback();
							if (bcBmcb != null){
								bcBmcb.didDiscoverEddystoneURL(url);
							}
						}
					});

				} catch (MalformedURLException e) {
					LogHelper.Logger.trace(TAG, "%s, url: %s", e, beacon.getEddystone().getURL());
				}
			}
		}
	};

	/**
	 * Registered with both the visit tracker and the site cache in init; it turns their visit and
	 * site events into callback deliveries.
	 */
	private LocationListener2 mMicroLocationManagerCallback = new LocationListener2() {
		@Override
		public void onVisitsBegan(List<String> serialNumbers) {
			if (serialNumbers != null && serialNumbers.size() > 0) {
				// Serial numbers are resolved to beacon objects through the beacon cache, so
				// unknown serials drop out; the list can be shorter than the input, or empty, and
				// is still delivered.
				List<BCBeaconInternal> bcBeaconImps = mBeaconManagerInternal.findBeacons(getPredicateForFilteringBySerialNumber(serialNumbers));
				final ArrayList<BCBeacon> beacons = new ArrayList<BCBeacon>(bcBeaconImps);
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback bcBmcb = getBeaconManagerCallback();
                        if (bcBmcb != null) {
                            bcBmcb.didEnterBeacons(beacons);
                        }
                    }
                });
			}
		}

		@Override
		public void onVisitsEnded(List<String> serialNumbers) {
			if (serialNumbers != null && serialNumbers.size() > 0) {
				List<BCBeaconInternal> bcBeaconImps = mBeaconManagerInternal.findBeacons(getPredicateForFilteringBySerialNumber(serialNumbers));
				final ArrayList<BCBeacon> beacons = new ArrayList<BCBeacon>(bcBeaconImps);
				runAsync(new Runnable() {
					@Override
					public void run() {
						BCBeaconManagerCallback bcBmcb = getBeaconManagerCallback();
                        if (bcBmcb != null) {
                            bcBmcb.didExitBeacons(beacons);
                        }
					}
				});
			}
		}

		@Override
		public void onSiteEntered(BCSiteInternal site) {
            final BCSite enteredSite = site;
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback bcBmcb = getBeaconManagerCallback();
                    if (bcBmcb != null) {
                        bcBmcb.didEnterSite(enteredSite);
                    }
                }
            });
		}

		@Override
		public void onSiteExited(BCSiteInternal site) {
            final BCSite exitedSite = site;
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback bcBmcb = getBeaconManagerCallback();
                    if (bcBmcb != null) {
                        bcBmcb.didExitSite(exitedSite);
                    }
                }
            });
		}

		@Override
		public void onSiteStateChanged(final BCSite.BCSiteState siteState, final BCSite site) {
			runAsync(new Runnable() {
				@Override
				public void run() {
					BCBeaconManagerCallback bcBmcb = getBeaconManagerCallback();
					if (bcBmcb != null) {
						bcBmcb.didDetermineState(siteState,site);
					}
				}
			});
		}

		// Don't care about these methods

		@Override
		public void onLocationUpdate(Location location) {}

		@Override
		public void onSitesCached(List<BCSiteInternal> sites) {}

		@Override
		public void onSitesSynced(List<BCSiteInternal> sites) {}

		@Override
		public void onSitesRanged(List<BCSiteInternal> sites, Map<String, List<BCBeaconInternal>> beaconsBySiteId) {}
	};

    /**
     * Registered with the service on each registerCallback, so a later service start can attach
     * this manager.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            synchronized (bAttached) {
                // Skips init when registerCallback has already attached, or when no callback is
                // registered any more.
                if (!bAttached && getBeaconManagerCallback() != null) {
                    init();
                }
            }
        }

		@Override
        public void onDidFailWithError(BCError error) {
			// Ignore
        }

		@Override
        public void onScanStart(String strStart, long time) {
			// Ignore
        }

		@Override
        public void onScanResult(String strResult) {
			// Ignore
        }

		@Override
        public void onScanStop(String strStop, long time) {
			// Ignore
        }

        @Override
		public void onDidStopService() {
            // Marks the manager detached without removing listeners, so the next onDidStartService
            // runs init again.
            synchronized (bAttached) {
                bAttached = false;
            }
        }
    };

    /**
     * Takes each component from the registry anew, including the region manager, before adding
     * listeners, so the listeners attach to the instances the registry currently holds.
     */
    private void init() {
        mBeaconManagerInternal = ServiceRegistry.getInstance().getApiClient();
        mBeaconRegionManager = ServiceRegistry.getInstance().getBeaconRegionManager();
        mVisitTracker = ServiceRegistry.getInstance().getBeaconStore();
        mSiteManagerInternal = ServiceRegistry.getInstance().getBeaconCache();

        mBeaconManagerInternal.addBeaconListener(uniqueTag, mBeaconManagerInternalCallback);
        mVisitTracker.addObserver(this, mMicroLocationManagerCallback);
        mSiteManagerInternal.addListener(this, mMicroLocationManagerCallback);

        bAttached = true;
    }

    /**
     * Always posts and never runs inline, even on the main thread, so the callback runs after the
     * current call has returned.
     */
    private void runAsync(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Attempts to register the instance of a callback with the ValteNor service.
     * @param beaconManagerCallback Instance of {@link BCBeaconManagerCallback} to attach
     */
	public void registerCallback(BCBeaconManagerCallback beaconManagerCallback) {
        // Replaces any earlier callback reference; only one callback per manager is delivered to.
        mBeaconManagerCallback = new WeakReference<>(beaconManagerCallback);

        // Attaches at once when the service is already running; otherwise onDidStartService calls
        // init later.
        if (ValteNorSDKService.getServiceContext() != null) {
            init();
        }

        // Registered in both cases so that a later service start can attach again after a stop.
        ValteNorSDKService.registerServiceCallback(uniqueTag, mValteNorSDKServiceCallback);
	}

    /**
     * Attempts to unregister the instance of the corresponding callback instance
     * @param beaconManagerCallback Instance of {@link BCBeaconManagerCallback} to detach
     */
	public void unregisterCallback(BCBeaconManagerCallback beaconManagerCallback) {
        // Listeners are removed before the reference is cleared; Runnables already queued then
        // find a null callback and do nothing.
        cleanUp();

		if (mBeaconManagerCallback != null) {
			synchronized (mBeaconManagerCallback) {
				mBeaconManagerCallback.clear();
			}
		}
	}

    /**
     * Attempts to request the state of a beacon
     * @param beacon Instance of {@link BCBeacon}
     */
    public void requestStateForBeacon(BCBeacon beacon) {

        if (beacon == null)
            return;

        // Stays UNKNOWN when the beacon is not in the cache.
        BCBeacon.BCBeaconState bcBeaconState = BCBeacon.BCBeaconState.BC_BEACON_STATE_UNKNOWN;
        final BCBeacon beaconToNotify = beacon;
        final BCBeacon.BCBeaconState stateToNotify;

        // mBeaconManagerInternal and mVisitTracker are only set in init; before it has run no
        // beacon is known, so the state stays UNKNOWN.
        List<BCBeaconInternal> bcBeaconImps = mBeaconManagerInternal == null ? null : mBeaconManagerInternal.findBeacons(getPredicateForFilteringBySerialNumber(Arrays.asList(beacon.getSerialNumber())));
        // A cached beacon with a visit record is INSIDE, one without is OUTSIDE; for example, a
        // known serial with no recorded visit gives BC_BEACON_STATE_OUTSIDE.
        if (bcBeaconImps != null && bcBeaconImps.size() > 0){
            if(mVisitTracker.getBeaconVisit(beacon.getSerialNumber()) == null){
                bcBeaconState = BCBeacon.BCBeaconState.BC_BEACON_STATE_OUTSIDE;
            }else{
                bcBeaconState = BCBeacon.BCBeaconState.BC_BEACON_STATE_INSIDE;
            }
        }

        stateToNotify = bcBeaconState;

        // A state is always delivered for a non-null beacon, UNKNOWN included.
        runAsync(new Runnable() {
            @Override
            public void run() {
                BCBeaconManagerCallback bcBmcb = getBeaconManagerCallback();
                if (bcBmcb != null) {
                    bcBmcb.didDetermineState(stateToNotify, beaconToNotify);
                }
            }
        });
    }

    /**
     * Attempts to request the state of a site
     * @param site Instance of {@link BCSite}
     */
	public void requestStateForSite(BCSite site) {
		// A null site, one with a blank ID, or a call before init has run is ignored and produces
		// no state callback.
		if (site != null && !StringUtils.isBlank(site.getSiteID()) && mSiteManagerInternal != null) {
            mSiteManagerInternal.notifySiteState(site);
		}
	}

    /**
     * Attempts to start monitoring a region for beacons.
     * @param region Instance of {@link BCBeaconRegion} to monitor
     */
	public void startMonitoringBeaconRegion(BCBeaconRegion region){
		// Regions without a valid proximity UUID or with a blank identifier are ignored without
		// any error.
		if (region != null && StringUtils.isUuid(region.getProximityUUIDString()) &&
			    !StringUtils.isBlank(region.getIdentifier())) {
			// Flagged app-managed before adding, so getMonitoredBeaconRegions will return it.
			region.setIsAppManaged(true);
			mBeaconRegionManager.addBeaconRegion(region, true);
		}
	}

    /**
     * Attempts to stop monitoring a previous added region
     * @param region Instance of {@link BCBeaconRegion} to stop
     */
	public void stopMonitoringBeaconRegion(BCBeaconRegion region) {
		// A null region is ignored; otherwise the region manager decides which stored region is
		// removed.
		if (region != null){
			mBeaconRegionManager.removeBeaconRegion(region, true);
		}
	}
}
