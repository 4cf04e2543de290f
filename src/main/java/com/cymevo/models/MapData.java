package com.cymevo.models;

/**
 * The floor plan of one floor, laid over the map between its south-west and north-east corners.
 */
public class MapData {
    private int floor;
    private String name;
    private String mapUrl;
    private double southWestLat;
    private double southWestLong;
    private double northEastLat;
    private double northEastLong;

    public int getFloor() {
        return floor;
    }

    public String getName() {
        return name;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public double getSouthWestLat() {
        return southWestLat;
    }

    public double getSouthWestLong() {
        return southWestLong;
    }

    public double getNortghEastLat() {
        return northEastLat;
    }

    public double getNortghEastLong() {
        return northEastLong;
    }
}
