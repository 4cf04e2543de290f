package com.valtenor.sdk;

/** A position on one of a site's maps. */
public class BCMapPoint {
    private String mapID;
    private BCPoint point;

    public String getMapID() { return mapID; }

    public void setMapID(String mapID) { this.mapID = mapID; }

    public BCPoint getPoint() { return point; }

    public void setPoint(BCPoint point) { this.point = point; }
}
