package com.valtenor.sdk;

import android.location.Location;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Can filter a list of [something] using a BCPredicate that returns a boolean value for any given list item.
 */
class ListFilters {

    static private final Object lock = new Object();
    /**
     * Returns the items of the list that the predicate accepts.
     */
    public static <T> List<T> filter(List<? extends T> input, BCPredicate<T> predicate) {
        // Always returns a new list in input order; the input list is left unchanged.
        List<T> output = new ArrayList<T>();
        for (T item : input) {
            if (predicate.apply(item)) {
                output.add(item);
            }
        }
        return output;
    }

    /**
     * Filter a list of BCBeaconRegions by removing any items where the identifier does not EXACTLY match
     *
     * @param beaconRegions the list of BCBeaconRegion objects to be filtered
     * @param identifier    the String to match against the BCBeaconRegion identifier
     * @return an ArrayList of BCBeaconRegion objects
     */
    public static List<BCBeaconRegion> filterByRegionIdentifier(final List<BCBeaconRegion> beaconRegions, final String identifier) {
        return filter(beaconRegions, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion input) {
                // A region with a null identifier throws NullPointerException.
                return input.getIdentifier().equals(identifier);
            }

        });

    }

    /**
     * Filter a list of BCTeams by removing any items where the ownerName does not EXACTLY match
     *
     * @param teams     the list of BCTeam objects to be filtered
     * @param ownerName the String to match against the BCTeam ownerName
     * @return the filtered list of BCTeams
     */
    public static List<BCTeam> filterByOwnerName(final List<BCTeam> teams, final String ownerName) {
        return filter(teams, new BCPredicate<BCTeam>() {
            @Override
            public boolean apply(BCTeam input) {
                // Teams without an owner are excluded.
                if (input.getOwner() == null) return false;
                return input.getOwner().getUserName().equals(ownerName);
            }

        });
    }

    /**
     * Filter a list of BCBeacon, BCSite or other BCObjects by removing any items where the teamID does not EXACTLY match
     *
     * @param list   the list of objects to be filtered
     * @param teamID the String to match against the teamID of each item
     * @return the filtered list
     */
    public static <T> List<T> filterByTeamId(List<? extends T> list, final String teamID) {
        return filter(list, new BCPredicate<T>() {
            @Override
            public boolean apply(T input) {
                // Only BCBeaconInternal and BCSiteInternal items can match; any other type, and
                // any null team ID, is excluded.
                if (input instanceof BCBeaconInternal) {
                    BCBeaconInternal bcBeaconInternal = (BCBeaconInternal) input;
                    if (bcBeaconInternal.getTeamID() == null) return false;
                    return bcBeaconInternal.getTeamID().equals(teamID);
                } else if (input instanceof BCSiteInternal) {
                    BCSiteInternal bcSiteInternal = (BCSiteInternal) input;
                    if (bcSiteInternal.getTeamID() == null) return false;
                    return bcSiteInternal.getTeamID().equals(teamID);
                }

                return false;
            }
        });
    }

    /**
     * Filter a list of BCBeacon, BCSite or other BCObjects by removing any items that are or are not in a synced state
     *
     * @param list   the list of BCObject items to be filtered
     * @param synced the value to match
     * @return the filtered list
     */
    public static <T> List<T> filterBySynced(List<T> list, final boolean synced) {
        return filter(list, new BCPredicate<T>() {
            @Override
            public boolean apply(T input) {
                // Items that are neither BCBeaconInternal nor BCSiteInternal are excluded.
                if (input instanceof BCBeaconInternal) {
                    BCBeaconInternal bcBeaconInternal = (BCBeaconInternal) input;
                    return (bcBeaconInternal.isSynced() == synced);
                } else if (input instanceof BCSiteInternal) {
                    BCSiteInternal bcSiteInternal = (BCSiteInternal) input;
                    return (bcSiteInternal.isSyncedOrRestored() == synced);
                }

                return false;
            }
        });
    }

    public static List<BCBeacon> sortBeaconsByAccuracy(List<? extends BCBeacon> beacons, final boolean unknownCloseFirst) {
        // Sorts the given list in place and returns the same instance. Negative accuracies compare
        // equal to each other; with unknownCloseFirst true they go after all others, otherwise
        // before.
        Collections.sort(beacons, new Comparator<BCBeacon>() {
            @Override
            public int compare(BCBeacon lhs, BCBeacon rhs) {
                if (lhs.getAccuracy() < 0 || rhs.getAccuracy() < 0) {
                    if (lhs.getAccuracy() < 0 && rhs.getAccuracy() < 0)
                        return 0;

                    if (lhs.getAccuracy() < 0)
                        return (unknownCloseFirst) ? 1 : -1;

                    if (rhs.getAccuracy() < 0)
                        return (unknownCloseFirst) ? -1 : 1;
                }

                return lhs.getAccuracy().compareTo(rhs.getAccuracy());
            }
        });

        return (List<BCBeacon>) beacons;
    }

    /**
     * Sort a list of Teams into alphabetical order by Name, in ascending or descending order
     *
     * @param teams     the list of BCTeams to be sorted
     * @param ascending true for [a...z] and false for [z...a]
     * @return the sorted BCTeams
     */
    public static List<BCTeam> sortTeamsByName(List<BCTeam> teams, final boolean ascending) {
        Collections.sort(teams, new Comparator<BCTeam>() {
            @Override
            public int compare(BCTeam lhs, BCTeam rhs) {
                // TERTIARY strength treats case and accent differences as significant, ordered by
                // the default locale's rules.
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.TERTIARY);
                int comparison = collator.compare(lhs.getName(), rhs.getName());
                // Negating the comparison reverses the order; the list is sorted in place and
                // returned.
                return (ascending) ? comparison : -comparison;
            }
        });

        return teams;
    }

    /**
     * Filter a list of BCBeacons by removing any items where the proximity does not match
     *
     * @param beacons   the list of BCBeacon objects to be filtered
     * @param proximity the proximity value to match against the BCBeacon proximity
     * @return the filtered list of BCBeacons
     */
    public static List<BCBeacon> filterByProximity(List<BCBeacon> beacons, final BCBeacon.BCProximity proximity) {
        return filter(beacons, new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon input) {
                // A beacon with a null proximity throws NullPointerException.
                return input.getProximity().equals(proximity);
            }
        });
    }

    public static List<BCSiteActivityMonitor> filterBySiteState(List<BCSiteActivityMonitor> sites, final BCSite.BCSiteState bcSiteState) {
        return filter(sites, new BCPredicate<BCSiteActivityMonitor>() {
            @Override
            public boolean apply(BCSiteActivityMonitor siteActivityMonitorResult) {
                return siteActivityMonitorResult.getSiteState() == bcSiteState;
            }
        });
    }

    public static List<BCBeaconInternal> filterBySiteId(List<BCBeaconInternal> beacons, final String id) {
        return filter(beacons, new BCPredicate<BCBeaconInternal>() {
            @Override
            public boolean apply(BCBeaconInternal bcBeaconInternal) {
                // Beacons without a site ID are excluded.
                if (bcBeaconInternal.getSiteID() == null) return false;
                return bcBeaconInternal.getSiteID().equals(id);
            }
        });
    }

    public static List<BCSiteInternal> filterSitesWithinDistance(List<BCSiteInternal> sites, final Location location, final double distanceMeters) {
        return filter(sites, new BCPredicate<BCSiteInternal>() {
            @Override
            public boolean apply(BCSiteInternal bcSiteInternal) {
                // Sites without a location are excluded; a site exactly distanceMeters away is
                // kept.
                if (bcSiteInternal.getLocation() == null)
                    return false;

                return bcSiteInternal.getLocation().distanceTo(location) <= distanceMeters;
            }
        });
    }

    public static List<BCBeaconRegion> filterRegionsByAppManaged(List<BCBeaconRegion> regions, final boolean appManaged) {
        return filter(regions, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion bcBeaconRegion) {
                // A null flag excludes the region whichever value is requested.
                if (bcBeaconRegion.isAppManaged() == null)
                    return false;

                return bcBeaconRegion.isAppManaged() == appManaged;
            }
        });
    }

    public static List<BCLocalNotification> filterNotificationsForSite(List<BCLocalNotification> localNotifications, final BCSite bcSite, final Date date) {
        return filter(localNotifications, new BCPredicate<BCLocalNotification>() {
            @Override
            public boolean apply(BCLocalNotification bcLocalNotification) {
                // Kept when both conditions hold. Site: no fireInSite, or a non-blank site ID
                // equal to bcSite's, or a non-blank name equal to bcSite's. Time: no fireAfter, or
                // fireAfter at or before date.
                return (bcLocalNotification.getFireInSite() == null ||
                        (!StringUtils.isBlank(bcLocalNotification.getFireInSite().getSiteID()) && bcLocalNotification.getFireInSite().getSiteID().equals(bcSite.getSiteID())) ||
                                (!StringUtils.isBlank(bcLocalNotification.getFireInSite().getName()) && bcLocalNotification.getFireInSite().getName().equals(bcSite.getName()))
                ) && (
                        bcLocalNotification.getFireAfter() == null || (bcLocalNotification.getFireAfter().getTime() <= date.getTime())
                );
            }
        });
    }

    /**
     * Sort a list of Sites by distance, in ascending or descending order.
     * A site without a location is sorted at the end when ascending and at the start otherwise.
     *
     * @param sites     the list of BCSite objects to be sorted
     * @param location  the location to compare against
     * @param ascending true for nearest first, false for farthest first
     * @return the sorted list of BCSite objects
     */
    public static List<? extends BCSite> sortSitesByDistance(List<? extends BCSite> sites, final Location location, final boolean ascending) {
        Collections.sort(sites, new Comparator<BCSite>() {
            @Override
            public int compare(BCSite lhs, BCSite rhs) {
                // Sites without a location go last when ascending and first otherwise. With a null
                // location every other pair compares equal, and the stable sort keeps their order.
                if (lhs.getLocation() == null && rhs.getLocation() == null) {
                    return 0;
                } else if (lhs.getLocation() == null) {
                    return (ascending) ? 1 : -1;
                } else if (rhs.getLocation() == null) {
                    return (ascending) ? -1 : 1;
                } else if (location == null) {
                    return 0;
                }
                // Distances are in meters from Location.distanceTo; equal distances keep their
                // input order.
                if (lhs.getLocation().distanceTo(location) < rhs.getLocation().distanceTo(location)) {
                    return (ascending) ? -1 : 1;
                } else if (lhs.getLocation().distanceTo(location) > rhs.getLocation().distanceTo(location)) {
                    return (ascending) ? 1 : -1;
                } else {
                    return 0;
                }
            }
        });

        return sites;
    }

    /**
     * Keeps beacons whose permitted roles include role and whose sync status is SYNCED or
     * RESTORED; a missing network access or role list excludes the beacon. Returns a new list.
     */
    public static List<BCBeaconInternal> filterBeaconsByRole(List<BCBeaconInternal> beacons, int role) {
        List<BCBeaconInternal> filteredBeacons = new ArrayList<>();
        for(BCBeaconInternal beacon : beacons)
        {
            BCNetworkAccess networkAccess = beacon.getNetworkAccess();
            if(networkAccess == null || networkAccess.getPermittedRoles() == null)
                continue;

            boolean contains = false;
            for(BCNetworkAccessRole networkAccessRole : networkAccess.getPermittedRoles()) {
                if(networkAccessRole.getId() == role) {
                    contains =true;
                    break;
                }
            }
            if(!contains)
                continue;

            if(beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED)
                filteredBeacons.add(beacon);
        }

        return filteredBeacons;
    }
}
