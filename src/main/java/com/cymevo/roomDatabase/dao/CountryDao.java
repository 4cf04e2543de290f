/*
 * Room DAO for countries: the shared upsert and delete by id, emptying the table, and reading
 * every country sorted by name.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Country;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface CountryDao extends BaseDao<Country> {
    @Query("DELETE FROM Country")
    void clear();

    @Query("SELECT * FROM Country ORDER BY name")
    Single<List<Country>> getAll();
}
