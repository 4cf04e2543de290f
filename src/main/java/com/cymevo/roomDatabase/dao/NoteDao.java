/*
 * Room DAO for the user's cached notes: upsert and delete by id, emptying the table, and reading
 * or clearing one presentation's notes, oldest first.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Note;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface NoteDao extends BaseDao<Note> {
    @Query("DELETE FROM Note")
    void clear();

    @Query("SELECT * FROM Note WHERE presentationId = :presentationId ORDER BY createdAt")
    Single<List<Note>> getByPresentation(int presentationId);

    /**
     * Removes all of one presentation's notes and leaves every other presentation's notes in
     * place.
     */
    @Query("DELETE FROM Note WHERE presentationId = :presentationId")
    void clearPresentation(int presentationId);
}
