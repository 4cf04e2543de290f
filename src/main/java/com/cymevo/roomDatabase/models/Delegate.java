/*
 * Room entity for one delegate, keyed by id, with profile text, a picture and embedded social
 * links. It is Serializable, so a delegate can be passed as a single object where Java
 * serialization is used.
 */
package com.cymevo.roomDatabase.models;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.cymevo.models.SocialMediaInfo;

import java.io.Serializable;

/**
 * An attendee listed in the delegates directory.
 */
@Entity
public class Delegate implements Serializable {
    @PrimaryKey
    public int id;
    public String name;
    public String title;
    public String institution;
    // HTML
    public String biography;
    public String imageUrl;
    @Embedded
    public SocialMediaInfo socialMediaInfo;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getInstitution() {
        return institution;
    }

    public String getBiography() {
        return biography;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Never null, so callers can ask it for links directly.
     */
    public SocialMediaInfo getSocialMediaInfo() {
        // A fresh empty object is made on each call while the field is null; it is not stored
        // back.
        return socialMediaInfo == null ? new SocialMediaInfo() : socialMediaInfo;
    }
}
