/*
 * Keeps app-scheduled local notifications in a concurrent in-memory map keyed by ID, mirrors them
 * into the app's SharedPreferences, and fires them when beacon ranging reports a matching beacon.
 * On each ranging pass of the site cache, the range listener picks the first notification whose
 * site, date, proximity and category fit a ranged beacon. It posts that notification through the
 * system NotificationManager, tells the callback registered for its ID, and then cancels it so it
 * fires once. Scheduling before the SDK service has a context defers the storage write to a
 * service-start callback that saves every notification held in memory. A separate static map holds
 * per-context background notifications supplied by the app.
 */
package com.valtenor.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class BCLocalNotificationManager {
    /**
     * Shared by all instances and created on the first registerForBackgroundNotifications call, so
     * it is null until then and getApplicationNotifications can return null.
     */
    private static Map<Context, Map.Entry<Integer, Notification>> mApplicationNotifications;
    private static final String TAG = "BCLocalNotificationManager";
    /**
     * Registered only when a notification must be stored while the service has no context. Once
     * the service starts, it writes every notification then in memory in one batch, so
     * notifications scheduled in the meantime still reach storage. The other service events are
     * ignored.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            LogHelper.Logger.trace(TAG, "onDidStartService");
            if (mLocalNotifications != null) {
                saveLocalNotificationsToStorage(new ArrayList<BCLocalNotification>(mLocalNotifications.values()));
            }
        }

        @Override
        public void onDidFailWithError(BCError error) {

        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanResult(String serializedResult) {

        }

        @Override
        public void onScanStart(String scanSessionId, long timestamp) {

        }

        @Override
        public void onScanStop(String scanSessionId, long timestamp) {

        }
    };
    /**
     * Callbacks keyed by notification ID, looked up after a notification fires; an entry whose
     * callback is null is dropped during that pass.
     */
    private WeakHashMap<Integer, BCLocalNotificationManagerCallback> mLocalNotificationManagerCallbacks = new WeakHashMap<Integer, BCLocalNotificationManagerCallback>();
    /**
     * Holds the registered IDs strongly so their keys in the weak map stay reachable. Guarded by
     * the same lock as mLocalNotificationManagerCallbacks.
     */
    private final Set<Integer> mLocalNotificationManagerCallbackIDs = new HashSet<Integer>();
    /**
     * Scheduled notifications keyed by ID; scheduling another notification with the same ID
     * replaces the earlier one. A concurrent map, so the range listener can copy its values while
     * other calls add or remove entries.
     */
    private Map<Integer, BCLocalNotification> mLocalNotifications = new ConcurrentHashMap<Integer, BCLocalNotification>();
    private SiteCacheManager mSiteManagerInternal;
    /**
     * Runs on every ranging pass of the site cache. With a match, it builds and posts the system
     * notification, notifies the callback for that ID and cancels the notification. With no match
     * or no service context it does nothing, and any exception thrown while posting is caught
     * here.
     */
    private SiteRangeListener mLocalNotificationManagerCallback = new SiteRangeListener() {
        @Override
        public void onBeaconsRanged(BCSiteInternal newBCSite, List<BCBeaconInternal> beaconList) {
            BCLocalNotification notification = findFirstLocalNotificationForBeacons(beaconList, newBCSite);
            if (notification == null) {
                return;
            }
            try {
                if (ValteNorSDKService.getServiceContext() == null) {
                    return;
                }
                // The parent stack of the content intent's activity is placed under it, so tapping
                // the notification opens that activity with its declared parents behind it for
                // back navigation.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(ValteNorSDKService.getServiceContext());
                stackBuilder.addParentStack(notification.getContentIntent().getComponent());
                stackBuilder.addNextIntent(notification.getContentIntent());
                // Request code 0 with FLAG_UPDATE_CURRENT: a later notification whose intent
                // matches reuses the same PendingIntent and updates its extras.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ValteNorSDKService.getServiceContext())
                        .setContentTitle(notification.getAlertContentTitle())
                        .setContentText(notification.getAlertContentText())
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);
                // Without a custom icon, the app's own icon from its package info is used; if the
                // package lookup fails, the icon stays 0.
                if (notification.getAlertSmallIcon() == null) {
                    int applicationIcon = 0;
                    try {
                        applicationIcon = ValteNorSDKService.getServiceContext().getPackageManager().getPackageInfo(ValteNorSDKService.getServiceContext().getPackageName(), 0).applicationInfo.icon;
                    } catch (PackageManager.NameNotFoundException e) {
                        LogHelper.Logger.error(TAG, e.toString());
                    }
                    notificationBuilder.setSmallIcon(applicationIcon);
                } else {
                    notificationBuilder.setSmallIcon(notification.getAlertSmallIcon());
                }
                // Without a custom sound, the user's default notification ringtone is used.
                if (notification.getAlertSound() == null) {
                    notificationBuilder.setSound(RingtoneManager.getActualDefaultRingtoneUri(ValteNorSDKService.getServiceContext(), RingtoneManager.TYPE_NOTIFICATION));
                } else {
                    notificationBuilder.setSound(notification.getAlertSound());
                }

                // finally fire!
                LogHelper.Logger.trace(TAG, "firing local notification");
                NotificationManager mNotifyManager = (NotificationManager) ValteNorSDKService.getServiceContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting under the notification's ID replaces any notification still shown with
                // the same ID.
                mNotifyManager.notify(notification.getID(), notificationBuilder.build());
                LogHelper.Logger.trace(TAG, "fired local notification");

                // Held under the same lock as registration and removal, so the weak map is not
                // changed while it is iterated.
                synchronized (mLocalNotificationManagerCallbacks) {
                    for (Iterator<Map.Entry<Integer, BCLocalNotificationManagerCallback>> it = mLocalNotificationManagerCallbacks.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Integer, BCLocalNotificationManagerCallback> entry = it.next();
                        // The Integer key is unboxed against the int ID, so values are compared,
                        // and the callback registered for this ID gets onDidNotify.
                        if (entry.getKey() == notification.getID()) {
                            BCLocalNotificationManagerCallback callback = entry.getValue();
                            if (callback != null) {
                                callback.onDidNotify(notification.getID());
                            } else {
                                it.remove();
                            }
                        }
                    }
                }
                // Cancelling after firing removes the notification from memory and storage, so the
                // next ranging pass will not post it again.
                cancelLocalNotification(notification.getID());
            } catch (Exception e) {
            }
        }
    };

    /**
     * Attaches the range listener to the registry's current site cache, so every ranging pass is
     * checked against the scheduled notifications.
     */
    private BCLocalNotificationManager() {
        mSiteManagerInternal = ServiceRegistry.getInstance().getBeaconCache();
        mSiteManagerInternal.setRangeListener(mLocalNotificationManagerCallback);
    }

    /**
     * Returns null when nothing is scheduled, no beacons were ranged or there is no site.
     * Otherwise it walks the notifications kept by the site and date filter in list order against
     * each beacon. For example, a notification wanting category "A" at NEAR matches an IMMEDIATE
     * beacon in categories {"B", "A"} but not a FAR one. Notifications or beacons without
     * categories never match.
     */
    private BCLocalNotification findFirstLocalNotificationForBeacons(List<BCBeaconInternal> beacons, BCSite bcSite) {
        // check if there are any local notifications
        if (mLocalNotifications.size() <= 0) {
            return null;
        }

        // check if there are any beacons
        if (beacons == null || beacons.size() <= 0) {
            return null;
        }

        if (bcSite == null) {
            return null;
        }

        // filter the local notifications for this site and the current date
        Date currentDate = new Date();
        // Filters a copied list of values, so scheduling or cancelling during the check does not
        // change the list being walked.
        List<BCLocalNotification> filteredNotifications = ListFilters.filterNotificationsForSite(new ArrayList<>(mLocalNotifications.values()), bcSite, currentDate);
        if (filteredNotifications.size() <= 0) {
            return null;
        }

        // the first notification sharing a category with a beacon in the requested proximity wins
        for (BCLocalNotification notification : filteredNotifications) {
            if (notification.getFireInCategories() != null && notification.getFireInCategories().size() > 0) {
                for (BCBeaconInternal beacon : beacons) {
                    if (beacon.getCategories() != null && beacon.getCategories().length > 0) {
                        if (shouldNotifyForRequestedProximity(notification.getFireInProximity(), beacon.getProximity())) {
                            for (BCCategory beaconCategory : beacon.getCategories()) {
                                for (BCCategory notificationCategory : notification.getFireInCategories()) {
                                    // Categories match by name, not by object identity.
                                    if (notificationCategory.getName().equals(beaconCategory.getName())) {
                                        LogHelper.Logger.trace(TAG, "found first local notification for beacons");
                                        return notification;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    public static Map<Context, Map.Entry<Integer, Notification>> getApplicationNotifications() {
        return mApplicationNotifications;
    }

    /**
     * Returns the lazily built singleton after re-attaching its range listener, in case the
     * registry now holds a different site cache.
     */
    public static BCLocalNotificationManager getInstance() {
        InstanceHolder.instance.listenToSiteCache();
        return InstanceHolder.instance;
    }

    /**
     * The registry, and with it the site cache, is renewed each time the service starts again; the
     * range listener follows the current site cache.
     */
    private void listenToSiteCache() {
        SiteCacheManager siteCache = ServiceRegistry.getInstance().getBeaconCache();
        if (siteCache != mSiteManagerInternal) {
            mSiteManagerInternal = siteCache;
            mSiteManagerInternal.setRangeListener(mLocalNotificationManagerCallback);
        }
    }

    /**
     * factory method
     */
    public static BCLocalNotificationManager newInstance() {
        // Builds a separate manager with its own empty notification map and callback registry; its
        // constructor also attaches its listener to the current site cache.
        return new BCLocalNotificationManager();
    }

    /**
     * Stores one (id, notification) pair per context; registering again for the same context
     * replaces the earlier pair.
     */
    public static void registerForBackgroundNotifications(Context applicationContext, int id, Notification notification) {
        if (mApplicationNotifications == null) {
            mApplicationNotifications = new ConcurrentHashMap<Context, Map.Entry<Integer, Notification>>();
        }

        Map.Entry<Integer, Notification> entry = new AbstractMap.SimpleEntry<Integer, Notification>(id, notification);
        mApplicationNotifications.put(applicationContext, entry);
    }

    /**
     * Does nothing if no background notification was ever registered.
     */
    public static void removeBackgroundNotification(Context applicationContext) {
        if (mApplicationNotifications != null) {
            mApplicationNotifications.remove(applicationContext);
        }
    }

    /**
     * Deletes the per-ID keys, such as "BCLocalNotification_7_FireInSiteID" for ID 7, then
     * rewrites the stored ID set without that ID. Without a service context nothing is removed,
     * and exceptions are caught.
     */
    private void removeLocalNotificationFromStorage(BCLocalNotification localNotification) {
        try {
            if (ValteNorSDKService.getServiceContext() == null) {
                return;
            }
            String mPackageName = ValteNorSDKService.getServiceContext().getPackageName();
            SharedPreferences sharedPref = ValteNorSDKService.getServiceContext().getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
            String localNotificationID = String.valueOf(localNotification.getID());
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.remove(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationID));
            editor.remove(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationID));
            editor.remove(String.format("BCLocalNotification_%s_FireAfter", localNotificationID));
            editor.remove(String.format("BCLocalNotification_%s_FireInCategories", localNotificationID));
            editor.remove(String.format("BCLocalNotification_%s_FireInProximity", localNotificationID));
            editor.remove(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationID));
            editor.remove(String.format("BCLocalNotification_%s_AlertContentText", localNotificationID));
            editor.remove(String.format("BCLocalNotification_%s_AlertSound", localNotificationID));
            editor.remove(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationID));
            // Copied before removing, since the set returned by SharedPreferences must not be
            // modified.
            Set<String> localNotificationIDs = new HashSet<String>(sharedPref.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));
            localNotificationIDs.remove(localNotificationID);
            editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationIDs);
            // commit writes synchronously on the calling thread and applies all removals and the
            // new ID set together.
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Adds each notification's ID to the stored ID set and writes each non-null field under its
     * per-ID key; a field that is null leaves any older value for that key in place. The date is
     * stored as epoch milliseconds and categories by name only. Proximity, icon and sound are
     * stored as strings, and the content intent as its component's class name. Without a service
     * context nothing is written.
     */
    private void saveLocalNotificationsToStorage(List<BCLocalNotification> localNotifications) {
        LogHelper.Logger.trace(TAG, "storeLocalNotifications");
        if (ValteNorSDKService.getServiceContext() == null) {
            return;
        }

        String mPackageName = ValteNorSDKService.getServiceContext().getPackageName();
        SharedPreferences sharedPref = ValteNorSDKService.getServiceContext().getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // copy: the set returned by SharedPreferences must not be modified
        Set<String> localNotificationIDs = new HashSet<String>(sharedPref.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));

        for (BCLocalNotification localNotification : localNotifications) {
            String localNotificationID = String.valueOf(localNotification.getID());
            localNotificationIDs.add(localNotificationID);

            if (localNotification.getFireInSite() != null) {
                editor.putString(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationID), localNotification.getFireInSite().getSiteID());
                editor.putString(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationID), localNotification.getFireInSite().getName());
            }

            if (localNotification.getFireAfter() != null) {
                editor.putLong(String.format("BCLocalNotification_%s_FireAfter", localNotificationID), localNotification.getFireAfter().getTime());
            }

            if (localNotification.getFireInCategories() != null) {
                Set<String> categoryNames = new HashSet<String>();
                for (BCCategory category : localNotification.getFireInCategories()) {
                    categoryNames.add(category.getName());
                }
                editor.putStringSet(String.format("BCLocalNotification_%s_FireInCategories", localNotificationID), categoryNames);
            }

            if (localNotification.getFireInProximity() != null)
                editor.putString(String.format("BCLocalNotification_%s_FireInProximity", localNotificationID), localNotification.getFireInProximity().toString());
            if (localNotification.getAlertContentTitle() != null)
                editor.putString(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationID), localNotification.getAlertContentTitle());
            if (localNotification.getAlertContentText() != null)
                editor.putString(String.format("BCLocalNotification_%s_AlertContentText", localNotificationID), localNotification.getAlertContentText());
            if (localNotification.getAlertSmallIcon() != null)
                editor.putString(String.format("BCLocalNotification_%s_AlertSmallIcon", localNotificationID), localNotification.getAlertSmallIcon().toString());
            if (localNotification.getAlertSound() != null)
                editor.putString(String.format("BCLocalNotification_%s_AlertSound", localNotificationID), localNotification.getAlertSound().toString());
            if (localNotification.getContentIntent() != null)
                editor.putString(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationID), localNotification.getContentIntent().getComponent().getClassName());
            LogHelper.Logger.trace(TAG, "Stored localNotification %s", localNotificationID);
        }
        // Written after the loop, so the IDs from this batch are added to those already stored,
        // not put in their place.
        editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationIDs);
        editor.commit();
    }

    /**
     * The requested proximity sets the farthest accepted distance: UNKNOWN accepts any value,
     * IMMEDIATE only IMMEDIATE, NEAR also NEAR, and FAR also FAR. For example, requested NEAR
     * returns false for an actual FAR and true for an actual IMMEDIATE. Any other requested value
     * returns false.
     */
    private boolean shouldNotifyForRequestedProximity(BCBeacon.BCProximity requestedProximity, BCBeacon.BCProximity actualProximity) {
        boolean shouldNotify = true;
        switch (requestedProximity) {
            case BC_PROXIMITY_UNKNOWN:
                shouldNotify = true;
                break;
            case BC_PROXIMITY_IMMEDIATE:
                shouldNotify = actualProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
                break;
            case BC_PROXIMITY_NEAR:
                shouldNotify = actualProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE ||
                        actualProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
                break;
            case BC_PROXIMITY_FAR:
                shouldNotify = actualProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE ||
                        actualProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR ||
                        actualProximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR;
                break;
            default:
                LogHelper.Logger.trace(TAG, "should not notify for requested proximity");
                shouldNotify = false;
        }
        return shouldNotify;
    }

    /**
     * Removes each notification from storage before clearing memory; system notifications already
     * posted are not dismissed here.
     */
    public void cancelAllLocalNotifications() {
        LogHelper.Logger.trace(TAG, "cancelAllLocalNotifications");
        for (BCLocalNotification localNotification : mLocalNotifications.values()) {
            removeLocalNotificationFromStorage(localNotification);
        }
        mLocalNotifications.clear();
    }

    /**
     * Unknown IDs are ignored, so cancelling the same ID twice has no further effect.
     */
    public void cancelLocalNotification(int localNotificationID) {
        LogHelper.Logger.trace(TAG, "cancelLocalNotification");
        if (mLocalNotifications.containsKey(localNotificationID)) {
            removeLocalNotificationFromStorage(mLocalNotifications.get(localNotificationID));
            mLocalNotifications.remove(localNotificationID);
        }
    }

    /**
     * Returns a new list, so changing it does not change what is scheduled.
     */
    public List<BCLocalNotification> getScheduledLocalNotifications() {
        ArrayList<BCLocalNotification> localNotifications;
        localNotifications = new ArrayList<BCLocalNotification>(mLocalNotifications.values());
        return localNotifications;
    }

    /**
     * A null callback is ignored; registering again for the same ID replaces the earlier callback.
     */
    public void registerLocalNotificationManagerCallback(int localNotificationID, BCLocalNotificationManagerCallback localNotificationManagerCallback) {
        if (localNotificationManagerCallback == null) return;
        synchronized (mLocalNotificationManagerCallbacks) {
            Integer key = localNotificationID;
            mLocalNotificationManagerCallbackIDs.add(key);
            mLocalNotificationManagerCallbacks.put(key, localNotificationManagerCallback);
        }
    }

    /**
     * Drops both the callback and the strong reference to its ID key, under the same lock used by
     * registration and firing.
     */
    public void removeValteNorSDKCallback(int localNotificationID) {
        synchronized (mLocalNotificationManagerCallbacks) {
            mLocalNotificationManagerCallbacks.remove(localNotificationID);
            mLocalNotificationManagerCallbackIDs.remove(localNotificationID);
        }
    }

    /**
     * Schedules the notification and writes it to storage.
     */
    public void scheduleLocalNotification(BCLocalNotification localNotification) {
        scheduleLocalNotification(localNotification, true);
    }

    /**
     * defaults the fire-after date to now, keeps the notification in memory and,
     * if requested, writes it to storage
     *
     * @param localNotification
     * @param shouldStoreNotification
     */
    public void scheduleLocalNotification(BCLocalNotification localNotification, boolean shouldStoreNotification) {
        LogHelper.Logger.trace(TAG, "scheduleLocalNotification");
        if (localNotification.getFireAfter() == null) {
            localNotification.setFireAfter(new Date());
        }

        // store local notification in memory
        mLocalNotifications.put(localNotification.getID(), localNotification);

        // write local notifications to storage if valtenor service is not available must wait
        if (shouldStoreNotification) {
            if (ValteNorSDKService.getServiceContext() == null) {
                LogHelper.Logger.trace(TAG, "waiting for valtenor sdk service to start");
                // When ValtenorSDKService is started, the callback saves all notifications held in memory, so
                // we don't need to write each one to storage separately. Registering a callback will do
                ValteNorSDKService.registerServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
                return;
            }
            // Only this notification is written; others already stored are kept because the stored
            // ID set is extended, not replaced.
            List<BCLocalNotification> localNotifications = new ArrayList<BCLocalNotification>();
            localNotifications.add(localNotification);
            saveLocalNotificationsToStorage(localNotifications);
        }
    }

    // design pattern: static members lazy holder
    private static class InstanceHolder {
        /**
         * Created once, when getInstance first touches this holder class; class initialisation
         * runs it a single time even with concurrent callers.
         */
        static final BCLocalNotificationManager instance = new BCLocalNotificationManager();
    }
}
