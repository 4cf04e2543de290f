/*
 * Passes two block queries straight to BlockDao: an existence check that runs synchronously, and a
 * count of blocks of the given types returned as a Single.
 */
package repository;

import com.cymevo.roomDatabase.dao.BlockDao;

import java.util.List;

import io.reactivex.Single;

public class BlockRepository {
    private final BlockDao blockDao;

    public BlockRepository(BlockDao blockDao) {
        this.blockDao = blockDao;
    }

    /**
     * 1 when the block is stored, 0 otherwise. Blocks the calling thread.
     */
    public int checkIfExists(int blockId) {
        return blockDao.checkIfExists(blockId);
    }

    public Single<Integer> getBlockCountByTypes(List<String> types) {
        return blockDao.getBlockCountByTypes(types);
    }
}
