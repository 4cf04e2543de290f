package com.cymevo.roomDatabase.dao;

import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import java.util.List;

/**
 * Writes shared by the DAOs of downloaded data: rows are replaced by id, and deleted by id.
 */
public interface BaseDao<T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<T> items);

    @Delete
    void deleteAll(List<T> items);
}
