/*
 * Dagger factory supplying a BlockDao. Each get asks databaseProvider for a Database and hands it
 * to the module's provideBlockDao, so the module is called on every get and this class keeps no
 * instance.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.BlockDao;

public final class DatabaseModule_ProvideBlockDaoFactory implements Factory<BlockDao> {
    private final DatabaseModule module;
    private final Provider<Database> databaseProvider;

    public DatabaseModule_ProvideBlockDaoFactory(DatabaseModule module, Provider<Database> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static BlockDao provideBlockDao(DatabaseModule module, Database database) {
        // checkNotNullFromProvides throws if the module method returns null, so callers never
        // receive a null DAO.
        return Preconditions.checkNotNullFromProvides(module.provideBlockDao(database));
    }

    public static DatabaseModule_ProvideBlockDaoFactory create(DatabaseModule module, Provider<Database> databaseProvider) {
        return new DatabaseModule_ProvideBlockDaoFactory(module, databaseProvider);
    }

    @Override
    public BlockDao get() {
        return provideBlockDao(module, databaseProvider.get());
    }
}
