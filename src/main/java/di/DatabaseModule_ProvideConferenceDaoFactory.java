/*
 * Dagger factory that turns a Database from its provider into a ConferenceDao through the module's
 * provideConferenceDao.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.ConferenceDao;

public final class DatabaseModule_ProvideConferenceDaoFactory implements Factory<ConferenceDao> {
    private final DatabaseModule module;
    private final Provider<Database> databaseProvider;

    public DatabaseModule_ProvideConferenceDaoFactory(DatabaseModule module, Provider<Database> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static ConferenceDao provideConferenceDao(DatabaseModule module, Database database) {
        // The static form serves callers that already hold a Database. Because of the null check,
        // a module that returns null fails here rather than where the DAO is injected.
        return Preconditions.checkNotNullFromProvides(module.provideConferenceDao(database));
    }

    public static DatabaseModule_ProvideConferenceDaoFactory create(DatabaseModule module, Provider<Database> databaseProvider) {
        return new DatabaseModule_ProvideConferenceDaoFactory(module, databaseProvider);
    }

    @Override
    public ConferenceDao get() {
        // The Database is resolved when get is called, not when the factory is built.
        return provideConferenceDao(module, databaseProvider.get());
    }
}
