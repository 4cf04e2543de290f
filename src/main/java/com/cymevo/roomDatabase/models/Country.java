/*
 * Room entity for one country, keyed by id; CountryDao lists them by name.
 */
package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Country {
    @PrimaryKey
    public int id;
    public String name;

    public String getName() {
        return name;
    }
}
