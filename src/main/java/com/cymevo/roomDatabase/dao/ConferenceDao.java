/*
 * Room DAO for the stored conference row: the shared upsert and delete by id, plus emptying the
 * table.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Conference;

@Dao
public interface ConferenceDao extends BaseDao<Conference> {
    @Query("DELETE FROM Conference")
    void clear();
}
