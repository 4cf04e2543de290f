/*
 * Room entity for a block category, keyed by id, with a display name and color; BlockDao stores
 * it, deletes it and lists it by name.
 */
package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class BlockCategory {
    @PrimaryKey
    public int id;
    public String name;
    // "#RRGGBB"
    public String color;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
