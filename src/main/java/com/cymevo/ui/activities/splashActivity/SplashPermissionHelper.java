/*
 * Runs the storage-permission flow for SplashActivity with PermissionsDispatcher's
 * PermissionUtils. requestStoragePermission has three outcomes. If the permission is already held,
 * it reports success at once. If a rationale should be shown, it shows one, with a callback that
 * can re-request. Otherwise it requests the permission directly with code 6. The system answer
 * comes back through the activity's onRequestPermissionsResult into handlePermissionResult, which
 * ignores any other request code.
 */
package com.cymevo.ui.activities.splashActivity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Package-private helper that encapsulates all Android-permission logic for {@link SplashActivity}.
 */
final class SplashPermissionHelper {

    /**
     * The same one-entry array is used for checks and requests, so both always concern the same
     * permission.
     */
    private static final String[] STORAGE_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void handlePermissionResult(SplashActivity activity, int requestCode, int[] grantResults) {
        // Code 6 has to match the code passed to requestPermissions in this class, or grants would
        // be silently ignored.
        if (requestCode != 6) {
            return;
        }
        // verifyPermissions is true only when every entry in grantResults is a grant.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            // ALL permissions granted
            activity.onStoragePermissionGranted();
        } else {
            // After a refusal, if no rationale would be shown any more, the denied dialog opens.
            // If a rationale would still be shown, the activity finishes instead.
            if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, STORAGE_PERMISSIONS)) {
                activity.showPermissionDeniedDialog();
            } else {
                activity.finishOnPermissionDenied();
            }
        }
    }

    static void requestStoragePermission(SplashActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.onStoragePermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, STORAGE_PERMISSIONS)) {
            activity.showPermissionRationale(new StoragePermissionCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 6);
        }
    }

    /* ---------------- Internal callback ---------------- */

    private static final class StoragePermissionCallback
            implements PermissionRequest {

        /**
         * Holding the activity weakly means a pending rationale dialog does not keep it in memory.
         * Both callbacks return early once it has been collected.
         */
        private final WeakReference<SplashActivity> activityRef;

        @Override
        public void proceed() {
            SplashActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 6);
        }

        @Override
        public void cancel() {
            SplashActivity activity = activityRef.get();
            if (activity == null) return;
            activity.finishOnPermissionDenied();
        }

        private StoragePermissionCallback(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }
}
