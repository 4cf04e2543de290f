/*
 * Room DAO for delegates: the shared upsert and delete by id, emptying the table, and reading
 * every delegate sorted by name.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Delegate;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface DelegateDao extends BaseDao<Delegate> {
    @Query("DELETE FROM Delegate")
    void clear();

    @Query("SELECT * FROM Delegate ORDER BY name")
    Single<List<Delegate>> getAll();
}
