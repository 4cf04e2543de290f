/*
 * Provides a CountryDao to Dagger by calling the module's provideCountryDao with the Database its
 * provider returns, and checks that the result is not null.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.CountryDao;

public final class DatabaseModule_ProvideCountryDaoFactory implements Factory<CountryDao> {
    private final DatabaseModule module;
    private final Provider<Database> databaseProvider;

    public DatabaseModule_ProvideCountryDaoFactory(DatabaseModule module, Provider<Database> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static CountryDao provideCountryDao(DatabaseModule module, Database database) {
        return Preconditions.checkNotNullFromProvides(module.provideCountryDao(database));
    }

    public static DatabaseModule_ProvideCountryDaoFactory create(DatabaseModule module, Provider<Database> databaseProvider) {
        return new DatabaseModule_ProvideCountryDaoFactory(module, databaseProvider);
    }

    @Override
    public CountryDao get() {
        // Nothing is resolved in the constructor or in create. The Database is fetched only when
        // get runs, once for each call.
        return provideCountryDao(module, databaseProvider.get());
    }
}
