/*
 * Room queries for session blocks and, in the same DAO, their categories. They clear, upsert and
 * delete both tables, read blocks by id or by a set of types in start order, and count matches.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Block;
import com.cymevo.roomDatabase.models.BlockCategory;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface BlockDao extends BaseDao<Block> {
    @Query("DELETE FROM Block")
    void clear();

    /**
     * As a Room Single, this fails with EmptyResultSetException when no block has the id, rather
     * than emitting null.
     */
    @Query("SELECT * FROM Block WHERE id = :id")
    Single<Block> getById(int id);

    /**
     * startsAt is text, so rows sort as strings; that equals time order only while every value
     * shares one fixed-width format.
     */
    @Query("SELECT * FROM Block ORDER BY startsAt")
    Single<List<Block>> getAll();

    /**
     * An empty types list matches no block.
     */
    @Query("SELECT * FROM Block WHERE type IN (:types) ORDER BY startsAt")
    Single<List<Block>> getByTypes(List<String> types);

    /**
     * 1 when the block is stored, 0 otherwise.
     */
    @Query("SELECT COUNT(*) FROM Block WHERE id = :id")
    int checkIfExists(int id);

    /**
     * Uses the same type filter as getByTypes, so a caller can learn whether that list would have
     * rows without loading them.
     */
    @Query("SELECT COUNT(*) FROM Block WHERE type IN (:types)")
    Single<Integer> getBlockCountByTypes(List<String> types);

    /**
     * Replaces categories by id, as BaseDao does for blocks.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCategories(List<BlockCategory> categories);

    @Delete
    void deleteCategories(List<BlockCategory> categories);

    @Query("DELETE FROM BlockCategory")
    void clearCategories();

    /**
     * Fails with EmptyResultSetException when the category id is absent.
     */
    @Query("SELECT * FROM BlockCategory WHERE id = :id")
    Single<BlockCategory> getCategory(int id);

    @Query("SELECT * FROM BlockCategory ORDER BY name")
    Single<List<BlockCategory>> getCategories();
}
