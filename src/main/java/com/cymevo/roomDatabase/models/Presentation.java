/*
 * Room table of presentations. SlotPresentation extends this row with block columns and a favorite
 * flag, and the details screen reads every field through these getters to draw one presentation,
 * its speakers and its materials.
 */
package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.List;

/**
 * One talk or poster inside a block. Timeline rows, notes, materials and votings refer to it by
 * id.
 */
@Entity
public class Presentation {
    @PrimaryKey
    public int id;
    /**
     * The details screen opens BlockDetailsActivity with this value as "blockId".
     */
    public int blockId;
    public String title;
    /**
     * Kept as text; the details screen parses it with formatToConferenceDate before showing it, as
     * it does endsAt.
     */
    public String startsAt;
    public String endsAt;
    public String description;
    public String imageUrl;
    /**
     * Null or empty means the details screen starts no speaker query and shows no speaker rows.
     */
    public List<Integer> speakerIds;

    public int getId() {
        return id;
    }

    public int getBlockId() {
        return blockId;
    }

    public String getTitle() {
        return title;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public String getEndsAt() {
        return endsAt;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<Integer> getSpeakerIds() {
        return speakerIds;
    }
}
