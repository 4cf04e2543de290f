package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A presentation on the user's timeline. synced is 1 once the backend has it; removed is 1 while
 * a removal still has to reach the backend.
 */
@Entity
public class Timeline {
    @PrimaryKey
    public int presentationId;
    public int synced;
    public int removed;

    public Timeline(int presentationId, int synced, int removed) {
        this.presentationId = presentationId;
        this.synced = synced;
        this.removed = removed;
    }

    public int getSynced() {
        return synced;
    }

    public int getRemoved() {
        return removed;
    }
}
