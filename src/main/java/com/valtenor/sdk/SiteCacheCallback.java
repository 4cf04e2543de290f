/*
 * Reports site entry and exit, and the lists of sites restored or synced.
 */
package com.valtenor.sdk;

import java.util.List;

interface SiteCacheCallback {
    void onSiteEntered(BCSiteInternal site);

    void onSiteExited(BCSiteInternal site);

    void onSitesRestored(List<BCSiteInternal> sites);

    void onSitesSynced(List<BCSiteInternal> sites);
}
