/*
 * Holds one boxed Integer id, which reads null until it is set.
 */
package com.valtenor.sdk;

public class BCNetworkAccessRole {
    private Integer id;

    public Integer getId() { return id; }

    public void setId(Integer id) { this.id = id; }
}
