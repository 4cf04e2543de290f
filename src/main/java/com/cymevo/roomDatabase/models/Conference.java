package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The conference whose data is downloaded. Dates are "yyyy-MM-dd HH:mm:ss".
 */
@Entity
public class Conference {
    @PrimaryKey
    public int id;
    public String name;
    public String startsAt;
    public String endsAt;

    public String getName() {
        return name;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public String getEndsAt() {
        return endsAt;
    }
}
