/*
 * Holds one primitive int id, which reads 0 until it is set.
 */
package com.valtenor.sdk;

public class BCNetworkAccessOwnerShip {
    private int id;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }
}
