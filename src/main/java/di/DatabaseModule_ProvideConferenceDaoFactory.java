package di;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.ConferenceDao;

/**
 * Gets a ConferenceDao from module.provideConferenceDao, using the Database that databaseProvider
 * supplies.
 */
public final class DatabaseModule_ProvideConferenceDaoFactory implements ge.a_2 {
    private final DatabaseModule module;
    private final ge.a_2<Database> databaseProvider;

    public DatabaseModule_ProvideConferenceDaoFactory(DatabaseModule module, ge.a_2<Database> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static ConferenceDao provideConferenceDao(DatabaseModule module, Database database) {
        return kc.b_2.c(module.provideConferenceDao(database));
    }

    public static DatabaseModule_ProvideConferenceDaoFactory create(DatabaseModule module, ge.a_2<Database> databaseProvider) {
        return new DatabaseModule_ProvideConferenceDaoFactory(module, databaseProvider);
    }

    @Override
    public ConferenceDao get() {
        // The Database is fetched again on every call, so databaseProvider decides whether one
        // instance is shared.
        return provideConferenceDao(module, databaseProvider.get());
    }
}
