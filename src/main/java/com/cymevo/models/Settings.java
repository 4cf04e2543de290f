/*
 * Read-only configuration whose getters spare callers null checks for missing parts: absent nested
 * settings objects come back as fresh defaults and absent lists as empty lists. Plain strings, the
 * maps list and optIn come back as they are and may be null. Floor plans are looked up by floor
 * number through getMapByFloor, while whether maps are shown at all is a separate flag inside
 * Features.
 */
package com.cymevo.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The conference's app configuration, downloaded with its data and kept by PreferenceStore.
 */
public class Settings {
    private String aboutTitle;
    private String aboutInfo;
    private String homeTitle;
    private String homeLogo;
    private String delegatesTitle;
    private String website;
    private String colorPrimary;
    private String beaconToken;
    // seconds between two banners of a slot
    private long bannerInterval = 30;
    private boolean banners;
    private boolean chat;
    private boolean useGoogleMaps;
    private boolean registrationEnabled;
    private boolean ticketSaleEnabled;
    private Features features;
    private List<MapData> maps;
    private List<String> materialTypes;
    private List<PageItem> homeItems;
    private List<PropertyItem> infoItems;
    private TwitterSettings twitterSettings;
    private MoreSettings moreSettings;
    private ProgramSettings programSettings;
    private OptIn optIn;

    public String getAboutTitle() {
        return aboutTitle;
    }

    public String getAboutInfo() {
        return aboutInfo;
    }

    public String getHomeTitle() {
        return homeTitle;
    }

    public String getHomeLogo() {
        return homeLogo;
    }

    public String getDelegatesTitle() {
        return delegatesTitle;
    }

    public String getWebsite() {
        return website;
    }

    public String getColorPrimary() {
        return colorPrimary;
    }

    public String getBeaconToken() {
        return beaconToken;
    }

    public long getBannerInterval() {
        return bannerInterval;
    }

    /**
     * This and the other boolean getters give false when the flag is unset, since a primitive
     * boolean defaults to false.
     */
    public boolean hasBanners() {
        return banners;
    }

    public boolean eventHasChat() {
        return chat;
    }

    public boolean useGoogleMaps() {
        return useGoogleMaps;
    }

    public boolean isRegistrationEnabled() {
        return registrationEnabled;
    }

    public boolean isTicketSaleEnabled() {
        return ticketSaleEnabled;
    }

    public Features getFeatures() {
        // Absent features give a fresh Features whose maps flag is false; that default is not
        // stored, so each call makes a new one.
        return features == null ? new Features() : features;
    }

    /**
     * Reads the features flag, not the maps list, so hasMaps can be true while getMaps is null, or
     * the reverse.
     */
    public boolean hasMaps() {
        return getFeatures().hasMaps();
    }

    /**
     * May be null, unlike the other list getters; getMapByFloor handles that case.
     */
    public List<MapData> getMaps() {
        return maps;
    }

    /**
     * The floor plan of the given floor, or null.
     */
    public MapData getMapByFloor(int floor) {
        if (maps == null) return null;
        // Linear search; with two maps on floor 1, the earlier one in the list is returned.
        for (MapData map : maps) {
            if (map.getFloor() == floor) return map;
        }
        return null;
    }

    /**
     * Block types whose presentations make up the materials library.
     */
    public List<String> getMaterialTypes() {
        // The empty fallback list is new on each call and never stored, so adding to it changes
        // nothing here.
        return materialTypes == null ? new ArrayList<>() : materialTypes;
    }

    public List<PageItem> getHomeItems() {
        return homeItems == null ? new ArrayList<>() : homeItems;
    }

    public List<PropertyItem> getInfoItems() {
        return infoItems == null ? new ArrayList<>() : infoItems;
    }

    public TwitterSettings getTwitterSettings() {
        // Like getMoreSettings and getProgramSettings, this gives a fresh object with only null or
        // empty values when the part is absent.
        return twitterSettings == null ? new TwitterSettings() : twitterSettings;
    }

    public MoreSettings getMoreSettings() {
        return moreSettings == null ? new MoreSettings() : moreSettings;
    }

    public ProgramSettings getProgramSettings() {
        return programSettings == null ? new ProgramSettings() : programSettings;
    }

    /**
     * No default here: optIn stays null when the configuration has none.
     */
    public OptIn getOptIn() {
        return optIn;
    }

    public static class Features {
        private boolean maps;

        public boolean hasMaps() {
            return maps;
        }
    }

    public static class TwitterSettings {
        private String hashtag;

        public String getHashtag() {
            return hashtag;
        }
    }

    /**
     * The configurable rows of the "More" tab.
     */
    public static class MoreSettings {
        /**
         * Single entries may be null; only items has an empty-list fallback.
         */
        private PageItem moreTwitterSettings;
        private PageItem moreConferenceInfo;
        private List<PageItem> items;

        public PageItem getMoreTwitterSettings() {
            return moreTwitterSettings;
        }

        public PageItem getMoreConferenceInfo() {
            return moreConferenceInfo;
        }

        public List<PageItem> getItems() {
            return items == null ? new ArrayList<>() : items;
        }
    }

    public static class ProgramSettings {
        private String title;
        private List<PageItem> items;
        private ArrayList<String> programFilters;

        public String getTitle() {
            return title;
        }

        public List<PageItem> getItems() {
            return items == null ? new ArrayList<>() : items;
        }

        /**
         * The block types the programme shows.
         */
        public ArrayList<String> getProgramFilters() {
            return programFilters == null ? new ArrayList<>() : programFilters;
        }
    }
}
