/*
 * Serializable holder of social media links; ln is the only one.
 */
package com.cymevo.models;

import java.io.Serializable;

public class SocialMediaInfo implements Serializable {
    // LinkedIn profile link
    public String ln;

    public String getLn() {
        return ln;
    }
}
