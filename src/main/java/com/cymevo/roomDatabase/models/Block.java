/*
 * Room entity for one session block, a plain holder of downloaded fields with a getter for each.
 * id is the primary key, so BaseDao's REPLACE insert overwrites a stored block with the same id.
 */
package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A session block of the programme: a time slot in one location holding presentations.
 */
@Entity
public class Block {
    @PrimaryKey
    public int id;
    public String title;
    // "Oral", "Poster", "Industrial Symposium", ...
    public String type;
    /**
     * Nullable Integer, so a block may have no category.
     */
    public Integer categoryId;
    /**
     * Nullable Integer, so a block may have no location.
     */
    public Integer locationId;
    /**
     * Stored as text; BlockDao sorts by it and MaterialDao groups by date(startsAt), so it must
     * stay in a form SQLite's date functions parse.
     */
    public String startsAt;
    public String endsAt;
    public String detail;
    public String description;
    public String status;
    public String statusColor;
    public String imageUrl;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public String getEndsAt() {
        return endsAt;
    }

    public String getDetail() {
        return detail;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
