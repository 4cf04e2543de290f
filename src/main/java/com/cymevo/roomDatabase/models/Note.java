/*
 * Room entity for a note, also sent as the request body of NoteService.addNote.
 */
package com.cymevo.roomDatabase.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A user's note on a presentation; id is the backend's.
 */
@Entity
public class Note {
    @PrimaryKey
    public int id;
    public int presentationId;
    public String text;
    public String createdAt;

    /**
     * The no-argument constructor Room uses when reading rows.
     */
    public Note() {
    }

    @Ignore
    public Note(int presentationId, String text) {
        this.presentationId = presentationId;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
