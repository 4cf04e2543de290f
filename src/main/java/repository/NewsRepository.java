package repository;

import com.cymevo.roomDatabase.dao.NewsDao;
import com.cymevo.roomDatabase.models.News;

public class NewsRepository {
    private final NewsDao newsDao;

    public NewsRepository(NewsDao newsDao) {
        this.newsDao = newsDao;
    }

    /**
     * null when it is not stored. Blocks the calling thread.
     */
    public News getById(int id) {
        return newsDao.getById(id);
    }
}
