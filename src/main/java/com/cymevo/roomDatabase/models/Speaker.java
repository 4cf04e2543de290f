/*
 * Room table of speakers. A Speaker is Serializable, so the details screen can put a whole row
 * into an Intent extra when a speaker row opens SpeakerInformationActivity.
 */
package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class Speaker implements Serializable {
    @PrimaryKey
    public int id;
    public String name;
    public String title;
    public String institution;
    public String biography;
    public String imageUrl;
    public String imageUrlThumb;

    public int getId() {
        return id;
    }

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

    public String getImageUrlThumb() {
        return imageUrlThumb;
    }
}
