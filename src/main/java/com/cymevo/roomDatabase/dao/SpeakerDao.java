/*
 * Room DAO for speakers: upsert and delete by id, emptying the table, and reading all speakers, a
 * set or one by id.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Speaker;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface SpeakerDao extends BaseDao<Speaker> {
    @Query("DELETE FROM Speaker")
    void clear();

    @Query("SELECT * FROM Speaker ORDER BY name")
    Single<List<Speaker>> getAll();

    /**
     * Results are sorted by name, not by the order of ids.
     */
    @Query("SELECT * FROM Speaker WHERE id IN (:ids) ORDER BY name")
    Single<List<Speaker>> getByIds(List<Integer> ids);

    /**
     * Synchronous; null when no speaker has the id.
     */
    @Query("SELECT * FROM Speaker WHERE id = :id")
    Speaker getById(int id);
}
