/*
 * Starts the SDK service when the device finishes booting and ignores every other broadcast
 * action. startSDKService records the context weakly before starting the service. stopSDKService
 * prefers that recorded context, then the SDK's application context, then the one it was given,
 * and it clears the reference afterwards. restartSDKService stops the service and starts it again
 * only if a named package is installed.
 */
package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

public class ValteNorSDKServiceReceiver extends BroadcastReceiver {

    private static final String TAG = "ValteNorSDKServiceReceiver";
    private WeakReference<Context> mWeakContext;

    private void restartSDKService(Context context) {

        LogHelper.Logger.trace(TAG, "restartSDKService");

        // The service is stopped first, so it stays stopped when the package lookup below fails.
        stopSDKService(context);

        PackageManager pm = context.getPackageManager();

        try {
            // getPackageInfo throws NameNotFoundException when that package is not installed,
            // which skips the restart.
            pm.getPackageInfo("com.valtenor.sdk.ble", PackageManager.GET_SERVICES);

            startSDKService(context);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.Logger.trace(TAG, "com.valtenor.sdk.ble not found: %s", e);
        }
    }

    private void startSDKService(Context context) {
        LogHelper.Logger.trace(TAG, "startSDKService");

        mWeakContext = new WeakReference<>(context);
        Intent intent = new Intent(context, ValteNorSDKService.class);
        context.startService(intent);
    }

    private void stopSDKService(Context context) {
        LogHelper.Logger.trace(TAG, "stopSDKService");

        if (mWeakContext != null && mWeakContext.get() != null) {
            context = mWeakContext.get();
        } else if (ValteNorSDK.getApplicationContext() != null) {
            context = ValteNorSDK.getApplicationContext();
        }

        Intent intent = new Intent(context, ValteNorSDKService.class);
        context.stopService(intent);

        // Clearing the reference means the next stop falls back to the SDK context or the context
        // passed in.
        if (mWeakContext != null) {
            mWeakContext.clear();
            mWeakContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.Logger.trace(TAG, "onReceive: %s", intent.getAction());

        // Other actions are only logged.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            startSDKService(context);
        }
    }
}
