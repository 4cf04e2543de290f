package com.cymevo.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user, as the backend returns it and PreferenceStore keeps it. An empty UserData
 * (id 0) means nobody is signed in.
 */
public class UserData {
    private int id;
    private String name;
    private String email;
    private String imageUrl;
    private String city;
    private String speciality;
    private String country;
    // healthcare professional
    private Boolean hcp;
    private boolean chatAccess;
    private boolean chatActive;
    // conferences the user is registered for
    private List<Integer> eventIds;
    // the sign-in methods linked with the account
    private List<String> linkedAccounts;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCity() {
        return city;
    }

    public String getSpeciality() {
        return speciality;
    }

    public String getCountry() {
        return country;
    }

    public Boolean getHcp() {
        return hcp;
    }

    public boolean hasChatAccess() {
        return chatAccess;
    }

    public boolean isChatActive() {
        return chatActive;
    }

    public List<Integer> getEventIds() {
        return eventIds == null ? new ArrayList<>() : eventIds;
    }

    public List<String> getLinkedAccounts() {
        return linkedAccounts == null ? new ArrayList<>() : linkedAccounts;
    }
}
