package com.cymevo.roomDatabase.dao;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.Material;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface MaterialDao extends BaseDao<Material> {
    @Query("DELETE FROM Material")
    void clear();

    @Query("SELECT * FROM Material WHERE presentationId = :presentationId ORDER BY id")
    Single<List<Material>> getByPresentation(int presentationId);

    /**
     * The days (printed with the SQLite strftime format dateFormat) of blocks of the given types
     * that hold presentations with materials, in order.
     */
    @Query("SELECT strftime(:dateFormat, b.startsAt) FROM Material m "
            + "JOIN Presentation p ON p.id = m.presentationId JOIN Block b ON b.id = p.blockId "
            + "WHERE b.type IN (:types) GROUP BY date(b.startsAt) ORDER BY date(b.startsAt)")
    Single<List<String>> getMaterialDates(String dateFormat, List<String> types);

    /**
     * Search suggestions: titles of presentations with materials matching the LIKE pattern, as
     * the columns a SearchView suggestion adapter reads.
     */
    @Query("SELECT id AS _id, title AS suggest_text_1 FROM Presentation "
            + "WHERE title LIKE :pattern AND id IN (SELECT presentationId FROM Material) ORDER BY title")
    Cursor getAvailableSuggestions(String pattern);
}
