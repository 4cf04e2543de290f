package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ChatUser {
    @PrimaryKey
    public int userId;
    public String name;
    // whether other users see this user among their contacts
    public Boolean visible;

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public Boolean getVisible() {
        return visible != null && visible;
    }
}
