package di;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.CountryDao;

/**
 * Gets a CountryDao from module.provideCountryDao, using the Database that databaseProvider
 * supplies.
 */
public final class DatabaseModule_ProvideCountryDaoFactory implements ge.a_2 {
    private final DatabaseModule module;
    private final ge.a_2<Database> databaseProvider;

    public DatabaseModule_ProvideCountryDaoFactory(DatabaseModule module, ge.a_2<Database> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static CountryDao provideCountryDao(DatabaseModule module, Database database) {
        return kc.b_2.c(module.provideCountryDao(database));
    }

    public static DatabaseModule_ProvideCountryDaoFactory create(DatabaseModule module, ge.a_2<Database> databaseProvider) {
        return new DatabaseModule_ProvideCountryDaoFactory(module, databaseProvider);
    }

    @Override
    public CountryDao get() {
        // The Database is fetched again on every call, so databaseProvider decides whether one
        // instance is shared.
        return provideCountryDao(module, databaseProvider.get());
    }
}
