/*
 * Runs the camera-permission flow that the sponsor check-in scanner needs.
 * launchScannerIfPermitted has three outcomes. With the permission held, it opens the scanner at
 * once. If a rationale should be shown, it shows one backed by a weakly held callback. Otherwise
 * it requests the permission with code 7. The system answer arrives through the activity's
 * onRequestPermissionsResult in handleCameraPermissionResult, and a grant opens the scanner.
 * Refusal and a cancelled rationale never close the screen.
 */
package com.cymevo.ui.activities.sponsorInformationActivity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Package-private helper that encapsulates all Android-permission logic for {@link SponsorInformationActivity}.
 */
final class SponsorPermissionHelper {

    /**
     * Checks and requests share this one-entry array, so they always refer to the same permission.
     */
    private static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};

    static void launchScannerIfPermitted(SponsorInformationActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.openScanner();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
            activity.showCameraRationale(new CameraPermissionCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 7);
        }
    }

    static void handleCameraPermissionResult(SponsorInformationActivity activity, int requestCode, int[] grantResults) {
        // Code 7 must match the code used in requestPermissions here, or the result is ignored.
        if (requestCode != 7) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            // ALL permissions granted
            activity.openScanner();
        } else {
            // If a rationale would no longer be shown, the settings dialog opens. A refusal while
            // a rationale is still showable does nothing.
            if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
                activity.showCameraPermissionDenied();
            }
        }
    }

    /* ---------------- Internal callback ---------------- */

    private static final class CameraPermissionCallback
            implements PermissionRequest {

        /**
         * The weak reference keeps a pending rationale dialog from holding the activity in memory.
         * proceed does nothing once the activity has been collected.
         */
        private final WeakReference<SponsorInformationActivity> activityRef;

        @Override
        public void proceed() {
            SponsorInformationActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 7);
        }

        private CameraPermissionCallback(SponsorInformationActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void cancel() {
            // Intentionally empty — camera permission cancel is a no-op
        }
    }
}
