/*
 * Room result class: Room fills name from the query, then runs a second query that loads each
 * Sponsor whose groupName equals it into sponsors.
 */
package com.cymevo.roomDatabase.pojo;

import androidx.room.Relation;

import com.cymevo.roomDatabase.models.Sponsor;

import java.util.List;

/**
 * The sponsors sharing one group name (e.g. "Gold").
 */
public class SponsoredGroup {
    public String name;
    @Relation(parentColumn = "name", entityColumn = "groupName")
    public List<Sponsor> sponsors;

    public String getName() {
        return name;
    }

    public List<Sponsor> getSponsors() {
        return sponsors;
    }
}
