package com.cymevo.models.apiResponseModels;

import com.cymevo.models.Settings;
import com.cymevo.roomDatabase.models.Block;
import com.cymevo.roomDatabase.models.BlockCategory;
import com.cymevo.roomDatabase.models.Conference;
import com.cymevo.roomDatabase.models.Country;
import com.cymevo.roomDatabase.models.Delegate;
import com.cymevo.roomDatabase.models.Location;
import com.cymevo.roomDatabase.models.Material;
import com.cymevo.roomDatabase.models.News;
import com.cymevo.roomDatabase.models.Presentation;
import com.cymevo.roomDatabase.models.Speaker;
import com.cymevo.roomDatabase.models.Sponsor;

import java.util.List;

/**
 * A conference's data at a data version: all of it when downloaded, or what changed since a
 * version when updated. In an update, deleted lists the removed rows (ids only), and a set
 * forceUpdate means the changes cannot be sent piecewise and the whole conference has to be
 * downloaded again. Absent lists are null.
 */
public class ConferenceData {
    private int version;
    private boolean forceUpdate;
    private Conference conference;
    private Settings settings;
    private List<BlockCategory> categories;
    private List<Block> blocks;
    private List<Location> locations;
    private List<Presentation> presentations;
    private List<Speaker> speakers;
    private List<Material> materials;
    private List<Sponsor> sponsors;
    private List<News> news;
    private List<Delegate> delegates;
    private List<Country> countries;
    private ConferenceData deleted;

    public int getVersion() {
        return version;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public Conference getConference() {
        return conference;
    }

    public Settings getSettings() {
        return settings;
    }

    public List<BlockCategory> getCategories() {
        return categories;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public List<Presentation> getPresentations() {
        return presentations;
    }

    public List<Speaker> getSpeakers() {
        return speakers;
    }

    public List<Material> getMaterials() {
        return materials;
    }

    public List<Sponsor> getSponsors() {
        return sponsors;
    }

    public List<News> getNews() {
        return news;
    }

    public List<Delegate> getDelegates() {
        return delegates;
    }

    public List<Country> getCountries() {
        return countries;
    }

    public ConferenceData getDeleted() {
        return deleted;
    }
}
