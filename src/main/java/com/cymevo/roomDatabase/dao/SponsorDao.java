/*
 * Room DAO for sponsors: upsert and delete by id, emptying the table, reading one sponsor
 * synchronously, and listing sponsor groups.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import com.cymevo.roomDatabase.models.Sponsor;
import com.cymevo.roomDatabase.pojo.SponsoredGroup;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface SponsorDao extends BaseDao<Sponsor> {
    @Query("DELETE FROM Sponsor")
    void clear();

    @Query("SELECT * FROM Sponsor WHERE id = :id")
    Sponsor getById(int id);

    @Transaction
    @Query("SELECT groupName AS name FROM Sponsor GROUP BY groupName ORDER BY MIN(groupOrder)")
    Single<List<SponsoredGroup>> getSponsoredGroups();
}
