/*
 * Room DAO for pending tracking actions: the shared upsert and delete by id, and reading all of
 * them in localId order.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.TrackUserAction;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface TrackUserActionDao extends BaseDao<TrackUserAction> {
    @Query("SELECT * FROM TrackUserAction ORDER BY localId")
    Single<List<TrackUserAction>> getAll();
}
