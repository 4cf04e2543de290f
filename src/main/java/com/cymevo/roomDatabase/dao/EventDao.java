package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Event;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface EventDao extends BaseDao<Event> {
    @Query("DELETE FROM Event")
    void clear();

    @Query("SELECT * FROM Event ORDER BY startsAt")
    Single<List<Event>> getAll();
}
