package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A room or booth. xCoord/yCoord are the building's latitude/longitude (directions);
 * xCoordMap/yCoordMap place it on the floor plan of its floor.
 */
@Entity
public class Location implements Serializable {
    @PrimaryKey
    public int id;
    public String name;
    public Integer floor;
    public double xCoord;
    public double yCoord;
    public double xCoordMap;
    public double yCoordMap;

    public String getName() {
        return name;
    }

    public Integer getFloor() {
        return floor;
    }

    public double getXCoord() {
        return xCoord;
    }

    public double getYCoord() {
        return yCoord;
    }

    public double getXCoordMap() {
        return xCoordMap;
    }

    public double getYCoordMap() {
        return yCoordMap;
    }
}
