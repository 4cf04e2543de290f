package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A user action (SHOWN, CLICKED, VIEWED, ADDED, REMOVED) on a target (Banner, Presentation,
 * Beacon, Article, ...), kept until it is sent to the backend.
 */
@Entity
public class TrackUserAction {
    @PrimaryKey(autoGenerate = true)
    public long localId;
    public String action;
    public String targetId;
    public String targetType;
    public String source;
    public long createdAt;

    public TrackUserAction() {
    }

    @Ignore
    public TrackUserAction(String action, String targetId, String targetType, String source) {
        this.action = action;
        this.targetId = targetId;
        this.targetType = targetType;
        this.source = source;
        this.createdAt = System.currentTimeMillis();
    }
}
