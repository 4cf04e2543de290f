package com.cymevo.models;

import androidx.fragment.app.Fragment;

/**
 * A tab of the materials screen: the page of one day.
 */
public class FragmentWithDate {
    private final Fragment fragment;
    private final String date;

    public FragmentWithDate(Fragment fragment, String date) {
        this.fragment = fragment;
        this.date = date;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getDate() {
        return date;
    }
}
