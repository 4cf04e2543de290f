package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Conference;

import io.reactivex.Single;

@Dao
public interface ConferenceDao extends BaseDao<Conference> {
    @Query("DELETE FROM Conference")
    void clear();

    @Query("SELECT * FROM Conference WHERE id = :id")
    Single<Conference> getById(int id);
}
