/*
 * Wraps a BCLocationManager so that location updates feed both the site cache and an optional
 * outside listener. The constructor creates the manager with the internal callback, sets its
 * update distance from DownloadOperationManager's default radius, reads the cache-nearby setting
 * and registers for config changes. On each update, the callback queues caching of sites near the
 * location when that setting is on, then forwards the location to the listener. start and stop
 * turn updates on and off, and a running flag stops either from acting twice.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;

class LocationClient implements SdkConfigurator.ConfigListener {

        private LocationListener2 listener;

        private BCLocationManager locationManager;

        private Boolean running;

        //true when the settings ask for nearby sites to be cached on location updates
        private boolean enabled;

        /**
         * The callback reads enabled on every update, so a settings change picked up by
         * onConfigChanged takes effect from the next location onward.
         */
        private LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocationUpdate(Location location) {
                // Both calls sit inside the try, so an exception from queueing or from the
                // listener is caught here and does not escape the callback.
                try {
                    if (enabled) {
                        //pass the new location on to the download manager
                        ServiceRegistry.getInstance().getLocationStore().queueCacheSitesNearLocation(location);
                    }
                    if (LocationClient.this.listener != null) {
                        LocationClient.this.listener.onLocationUpdate(location);
                    }
                } catch (Exception e) {
                    LogHelper.Logger.error("BCLocationManagerClient", e.toString());
                }
            }
        };

        public LocationClient() {
            // Field initializers run before the constructor body, so locationCallback is already
            // set when it is handed to the manager.
            this.locationManager = new BCLocationManager(locationCallback);
            locationManager.setUpdateDistance(DownloadOperationManager.getDefaultRadius());
            running = false;
            enabled = ServiceRegistry.getInstance().getSettingsStore().isCacheSitesNearbyByLocation();
            // Registering makes the settings store call onConfigChanged, which keeps enabled in
            // step with the setting after construction.
            ServiceRegistry.getInstance().getSettingsStore().addListener(this);
        }

        private boolean isRunning() {
            synchronized (running) {
                return running;
            }
        }

        public void stop() {
            // Calling stop when not running does nothing, so repeated stops are harmless.
            if (isRunning()) {
                locationManager.stopUpdatingLocation();
                setRunning(false);
            }
        }

        public boolean isAuthorized() {
            // Both checks must pass: location services must be on and the manager must report
            // AUTHORIZED.
            return locationManager.isLocationServiceEnabled() && locationManager.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
        }

        @Override
        public void onConfigChanged() {
            enabled = ServiceRegistry.getInstance().getSettingsStore().isCacheSitesNearbyByLocation();
        }

        private void setRunning(boolean running) {
            synchronized (this.running) {
                this.running = running;
            }
        }

        public Location getLastLocation () {
            return locationManager.getLocation();
        }

        public void setListener(LocationListener2 listener) {
            this.listener = listener;
        }

    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus () {
        return this.locationManager.getAuthorizationStatus();
    }

        public void start(Context context) {
            // The flag is only set when startUpdatingLocation returns true, so a start that failed
            // leaves running false and a later start tries again.
            if (!isRunning()) {
                if (this.locationManager.startUpdatingLocation(context)) {
                    setRunning(true);
                }
            }
        }
}
