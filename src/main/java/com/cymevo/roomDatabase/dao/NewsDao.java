/*
 * Room DAO for news articles: upsert and delete by id, emptying the table, reading one article by
 * id, and paging newest first. A page is limit rows after skipping offset, so page n of size 20 is
 * getPage(20, 20 * n).
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.News;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface NewsDao extends BaseDao<News> {
    @Query("DELETE FROM News")
    void clear();

    /**
     * Newest first.
     */
    @Query("SELECT * FROM News ORDER BY createdAt DESC LIMIT :limit OFFSET :offset")
    Single<List<News>> getPage(int limit, int offset);

    /**
     * Not reactive: runs on the calling thread and answers null when no article has the id.
     */
    @Query("SELECT * FROM News WHERE id = :id")
    News getById(int id);
}
