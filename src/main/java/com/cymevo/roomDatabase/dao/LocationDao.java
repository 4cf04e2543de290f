/*
 * Room DAO for locations: upsert and delete by id, emptying the table, and reading one location or
 * all of them.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Location;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface LocationDao extends BaseDao<Location> {
    @Query("DELETE FROM Location")
    void clear();

    @Query("SELECT * FROM Location WHERE id = :id")
    Single<Location> getById(int id);

    /**
     * SQLite sorts null floors first; within a floor, rows follow name order.
     */
    @Query("SELECT * FROM Location ORDER BY floor, name")
    Single<List<Location>> getAll();
}
