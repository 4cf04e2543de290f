/*
 * Tracks device location through the "fused" provider for the SDK service, once location
 * permission is granted. startUpdatingLocation obtains the system LocationManager, seeds the last
 * location from the last known fix, and registers for updates at most every ten minutes and 2000
 * m. Each fix is stored and passed to the callback; updates are then removed and requested again
 * ten minutes later while updating is still on. stopUpdatingLocation removes updates and clears
 * the flag, so a pending re-request does nothing.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

class BCLocationManager {

    private LocationManager locationManager;
    private LocationCallback listener;
    private Location lastLocation;
    private double updateDistance;
    /**
     * Decides whether fixes are forwarded and updates are requested again; changed only through
     * setUpdating.
     */
    private volatile Boolean updating;

    /**
     * Called on the main looper, as requested in requestLocationUpdates.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {
            if (location != null) {
                LogHelper.Logger.trace("BCLocationManager", "location_change:%s, %s", location.getProvider(), location);
                if (lastLocation == null) {
                    lastLocation = location;
                }

                synchronized (lastLocation) {
                    lastLocation = location;
                }

                // Fixes that arrive while not updating are still stored but not forwarded.
                if (isUpdating()) {

                    listener.onLocationUpdate(location);
                    // Unregistering after each forwarded fix and registering again later forwards
                    // at most one fix per ten-minute cycle from this registration.
                    removeLocationUpdates();

                    // The Handler binds to the current thread's looper, the main looper here, so
                    // the re-request runs there 600000 ms (10 minutes) later, and only if
                    // stopUpdatingLocation has not cleared the flag meanwhile.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (isUpdating()) {
                                requestLocationUpdates();
                            }
                        }
                    }, 600000L); // in background allow long interval between
                    // status update

                }

            }
        }

        // required overrides
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Starts with an empty placeholder Location, so getLocation returns an object before any fix
     * arrives.
     */
    public BCLocationManager(LocationCallback listener) {
        this.listener = listener;
        updating = false;

        lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
        if (lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0) {
            lastLocation = new Location(LocationManager.GPS_PROVIDER);
        }
    }

    private void requestLocationUpdates() {
        LogHelper.Logger.trace("BCLocationManager", "registerLocationChanged");
        try {
            // Minimum 600000 ms between updates and 2000 m of movement. A missing provider or any
            // other exception is only logged. Fixes arrive on the main looper: the SDK starts
            // running on a worker thread, which has none.
            locationManager.requestLocationUpdates(getProvider(),
                    600000L, // perform location poll every 10 minutes
                    2000.0F, // must travel 2000 meters between updates
                    locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            LogHelper.Logger.trace("BCLocationManager", "%s does not exist.", getProvider());
        }
    }

    private void removeLocationUpdates() {
        try {
            locationManager.removeUpdates(locationListener);
            LogHelper.Logger.trace("BCLocationManager", "unregisterLocationChanged");
        } catch (Exception e) {
            LogHelper.Logger.trace("BCLocationManager", "unregisterLocationChanged fails.");
        }
    }


    private boolean isUpdating() {
        synchronized (updating) {
            return updating;
        }
    }

    public enum BCAuthorizationStatus {
        AUTHORIZED,
        NOT_DETERMINED
    }

    /**
     * checks to see if the ValteNor SDK Service has permission to access device location
     */
    public BCAuthorizationStatus getAuthorizationStatus() {
        // AUTHORIZED if either fine or coarse location permission is granted; no service context
        // or any exception yields NOT_DETERMINED.
        try {
            if (ValteNorSDKService.getServiceContext() != null) {
                PackageManager packageManager = ValteNorSDKService.getServiceContext().getPackageManager();
                String packageName = ValteNorSDKService.getServiceContext().getPackageName();
                if (packageManager.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED ||
                        packageManager.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED) {
                    return BCAuthorizationStatus.AUTHORIZED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BCAuthorizationStatus.NOT_DETERMINED;
    }

    /**
     * checks to see if location services are enabled for apps in Location in Settings
     */
    public boolean isLocationServiceEnabled() {
        if (ValteNorSDKService.getServiceContext() == null) {
            return false;
        }

        // From API 19 the location mode setting decides, and a failed read counts as disabled;
        // older versions only check that the allowed-providers string is non-empty.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                if (Settings.Secure.getInt(ValteNorSDKService.getServiceContext().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        String locationProviders;
        try {
            locationProviders = Settings.Secure.getString(ValteNorSDKService.getServiceContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        } catch (Exception e) {
            return false;
        }

        return !TextUtils.isEmpty(locationProviders);
    }


    public void stopUpdatingLocation() {
        LogHelper.Logger.trace("BCLocationManager", "stopUpdatingLocation");
        removeLocationUpdates();
        setUpdating(false);
    }

    public void setUpdateDistance(double distance) {
        updateDistance = distance;
    }

    public Location getLocation() {
        LogHelper.Logger.trace("BCLocationManager", "getLocation");
        if (lastLocation == null) {
            return null;
        }
        synchronized (lastLocation) {
            return lastLocation;
        }
    }


    private void setUpdating(boolean update) {
        synchronized (updating) {
            updating = update;
        }
    }

    /**
     * Returns false without permission, without a context or when no LocationManager is available.
     * Otherwise it seeds lastLocation with the provider's last known fix, if there is one,
     * registers for updates and turns updating on.
     */
    public boolean startUpdatingLocation(Context context) {
        if (getAuthorizationStatus() != BCAuthorizationStatus.AUTHORIZED) {
            Log.e("BCLocationManager", "Location Service Permission is not granted.");
            return false;
        }

        LogHelper.Logger.trace("BCLocationManager", "startUpdatingLocation");
        if (context == null)
            return false;

        // Created on the first start and reused on later starts.
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }

        Location mLastKnownLocation = locationManager.getLastKnownLocation(getProvider());
        if (mLastKnownLocation != null) {
            lastLocation = mLastKnownLocation;
            LogHelper.Logger.trace("BCLocationManager", "mLastKnownLocation:%s, %s", mLastKnownLocation.getProvider(), lastLocation.toString());
        }

        requestLocationUpdates();
        setUpdating(true);
        return true;
    }

    /**
     * Always the fused provider, for the last known fix and for update requests alike.
     */
    private String getProvider() {
        String fusedProvider = "fused";
        return fusedProvider;
    }
}
