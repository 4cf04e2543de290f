/*
 * Passes presentation and material queries straight through to their DAOs, with no caching or
 * thread switching of its own. The existence check and the suggestion cursor run on the caller's
 * thread, while the material dates come back as a Single that the caller subscribes to.
 */
package repository;

import android.database.Cursor;

import com.cymevo.roomDatabase.dao.MaterialDao;
import com.cymevo.roomDatabase.dao.PresentationDao;

import java.util.List;

import io.reactivex.Single;

/**
 * The presentations and their materials.
 */
public class MaterialRepository {
    private final PresentationDao presentationDao;
    private final MaterialDao materialDao;

    public MaterialRepository(PresentationDao presentationDao, MaterialDao materialDao) {
        this.presentationDao = presentationDao;
        this.materialDao = materialDao;
    }

    /**
     * 1 when the presentation is stored, 0 otherwise. Blocks the calling thread.
     */
    public int checkIfExists(int presentationId) {
        return presentationDao.checkIfExists(presentationId);
    }

    /**
     * Blocks the calling thread.
     */
    public Cursor getAvailableSuggestions(String likePattern) {
        // The caller owns the returned cursor and must close it.
        return materialDao.getAvailableSuggestions(likePattern);
    }

    public Single<List<String>> getMaterialDates(String sqlDateFormat, List<String> types) {
        return materialDao.getMaterialDates(sqlDateFormat, types);
    }
}
