package repository;

import com.cymevo.roomDatabase.dao.SponsorDao;
import com.cymevo.roomDatabase.models.Sponsor;

public class SponsorRepository {
    private final SponsorDao sponsorDao;

    public SponsorRepository(SponsorDao sponsorDao) {
        this.sponsorDao = sponsorDao;
    }

    /**
     * null when it is not stored. Blocks the calling thread.
     */
    public Sponsor getById(int id) {
        return sponsorDao.getById(id);
    }
}
