package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A conference as listed on the landing and "my events" screens. Users may open an "open" event
 * without registering.
 */
@Entity
public class Event {
    @PrimaryKey
    public int id;
    public String name;
    public String startsAt;
    public String endsAt;
    public String venue;
    public String description;
    public String imageUrl;
    public String status;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public String getEndsAt() {
        return endsAt;
    }

    public String getVenue() {
        return venue;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
