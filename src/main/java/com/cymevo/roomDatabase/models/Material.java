package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A file of a presentation, fetched as a zip from fileUrl (relative to the base URL or absolute).
 */
@Entity
public class Material {
    @PrimaryKey
    public int id;
    public int presentationId;
    public String title;
    // "main", "supporting" or "webcast"
    public String type;
    public String fileUrl;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
