package repository;

import com.cymevo.roomDatabase.dao.SpeakerDao;
import com.cymevo.roomDatabase.models.Speaker;

public class SpeakerRepository {
    private final SpeakerDao speakerDao;

    public SpeakerRepository(SpeakerDao speakerDao) {
        this.speakerDao = speakerDao;
    }

    /**
     * null when it is not stored. Blocks the calling thread.
     */
    public Speaker getById(int id) {
        return speakerDao.getById(id);
    }
}
