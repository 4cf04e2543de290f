/*
 * Room queries that read presentations with their block's title and type and a favorite flag. All
 * build on one shared SELECT prefix, to which each method adds a filter and start-time order.
 * getBySpeaker matches inside the JSON id text: [101,103] becomes ,101,103, and the pattern
 * %,103,% hits 103 but not 10 or 1103.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Presentation;
import com.cymevo.roomDatabase.pojo.SlotPresentation;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface PresentationDao extends BaseDao<Presentation> {
    /**
     * The inner join leaves out any presentation whose block is not stored. favorite is 1 when a
     * Timeline row for the presentation is not marked removed, so an entry removed locally and
     * still awaiting sync already reads as not favorite.
     */
    String SLOT = "SELECT p.*, b.title AS blockTitle, b.type AS blockType, "
            + "EXISTS(SELECT 1 FROM Timeline t WHERE t.presentationId = p.id AND t.removed = 0) AS favorite "
            + "FROM Presentation p JOIN Block b ON b.id = p.blockId";

    @Query("DELETE FROM Presentation")
    void clear();

    @Query(SLOT + " WHERE p.blockId = :blockId ORDER BY p.startsAt")
    Single<List<SlotPresentation>> getByBlock(int blockId);

    /**
     * An empty ids list returns no rows; results follow start time, not the order of ids.
     */
    @Query(SLOT + " WHERE p.id IN (:ids) ORDER BY p.startsAt")
    Single<List<SlotPresentation>> getByIds(List<Integer> ids);

    /**
     * The user's timeline.
     */
    @Query(SLOT + " WHERE favorite = 1 ORDER BY p.startsAt")
    Single<List<SlotPresentation>> getFavorites();

    /**
     * An empty types list matches no presentation.
     */
    @Query(SLOT + " WHERE b.type IN (:types) ORDER BY p.startsAt")
    Single<List<SlotPresentation>> getByTypes(List<String> types);

    /**
     * speakerIds is stored as a JSON list such as [101,103].
     */
    @Query(SLOT + " WHERE ',' || replace(replace(p.speakerIds, '[', ''), ']', '') || ',' LIKE '%,' || :speakerId || ',%' "
            + "ORDER BY p.startsAt")
    Single<List<SlotPresentation>> getBySpeaker(int speakerId);

    /**
     * Each presentation with at least one note appears once, since IN does not repeat rows for
     * several notes.
     */
    @Query(SLOT + " WHERE p.id IN (SELECT presentationId FROM Note) ORDER BY p.startsAt")
    Single<List<SlotPresentation>> getWithNotes();

    /**
     * Presentations with materials in blocks of the given types, on the day that dateFormat (an
     * SQLite strftime format) prints as date.
     */
    @Query(SLOT + " WHERE strftime(:dateFormat, p.startsAt) = :date AND b.type IN (:types) "
            + "AND p.id IN (SELECT presentationId FROM Material) ORDER BY p.startsAt")
    Single<List<SlotPresentation>> getWithMaterials(String dateFormat, String date, List<String> types);

    /**
     * Synchronous count of rows with this id; a non-zero answer means the presentation is stored.
     */
    @Query("SELECT COUNT(*) FROM Presentation WHERE id = :id")
    int checkIfExists(int id);
}
