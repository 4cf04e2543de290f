package di;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.BlockDao;

/**
 * Gets a BlockDao from module.provideBlockDao, using the Database that databaseProvider supplies.
 */
public final class DatabaseModule_ProvideBlockDaoFactory implements ge.a_2 {
    private final DatabaseModule module;
    private final ge.a_2<Database> databaseProvider;

    public DatabaseModule_ProvideBlockDaoFactory(DatabaseModule module, ge.a_2<Database> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static BlockDao provideBlockDao(DatabaseModule module, Database database) {
        return kc.b_2.c(module.provideBlockDao(database));
    }

    public static DatabaseModule_ProvideBlockDaoFactory create(DatabaseModule module, ge.a_2<Database> databaseProvider) {
        return new DatabaseModule_ProvideBlockDaoFactory(module, databaseProvider);
    }

    @Override
    public BlockDao get() {
        // The Database is fetched again on every get, so databaseProvider decides whether one
        // instance is shared.
        return provideBlockDao(module, databaseProvider.get());
    }
}
