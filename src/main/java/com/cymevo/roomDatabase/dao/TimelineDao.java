package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.cymevo.roomDatabase.models.Timeline;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface TimelineDao {
    @Query("DELETE FROM Timeline")
    void clear();

    /**
     * Presentations removed locally whose removal has not reached the backend.
     */
    @Query("SELECT presentationId FROM Timeline WHERE removed = 1")
    Single<List<Integer>> getRemoved();

    /**
     * Presentations added locally that the backend does not have yet.
     */
    @Query("SELECT presentationId FROM Timeline WHERE synced = 0 AND removed = 0")
    Single<List<Integer>> getAdded();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Timeline timeline);

    @Update
    void update(Timeline timeline);

    @Query("DELETE FROM Timeline WHERE presentationId = :presentationId")
    int delete(int presentationId);

    /**
     * Fails with EmptyResultSetException when the presentation has no row.
     */
    @Query("SELECT * FROM Timeline WHERE presentationId = :presentationId")
    Single<Timeline> getTimelineByPresentation(int presentationId);
}
