/*
 * A mutable pair of double coordinates, both 0.0 until they are set.
 */
package com.valtenor.sdk;

public class BCPoint {
    private double x;
    private double y;

    public double getX() { return x; }

    public void setX(double x) { this.x = x; }

    public double getY() { return y; }

    public void setY(double y) { this.y = y; }
}
