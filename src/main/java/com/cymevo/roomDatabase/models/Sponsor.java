/*
 * Room table of sponsors, Serializable so a whole row can travel in an Intent extra.
 * SponsoredGroup gathers the rows whose groupName equals its name.
 */
package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * An exhibitor. Sponsors are listed in groups (groupName), ordered by groupOrder.
 */
@Entity
public class Sponsor implements Serializable {
    @PrimaryKey
    public int id;
    public String name;
    public String subtitle;
    public String subtitleColor;
    /**
     * Compared as stored against SponsoredGroup.name, so a sponsor appears in a group only on an
     * exact match.
     */
    public String groupName;
    public int groupOrder;
    public String logoUrl;
    public String booth;
    public String address;
    public String description;
    public String phone;
    public String website;
    public String email;
    public String twitter;
    public String instagram;
    /**
     * Boxed, so unlike the int fields this column may hold null, and callers of getLocationId must
     * handle that.
     */
    public Integer locationId;
    public boolean allowCheckIn;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitleColor() {
        return subtitleColor;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getBooth() {
        return booth;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getInstagram() {
        return instagram;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public boolean getAllowCheckIn() {
        return allowCheckIn;
    }
}
