/*
 * Supplies a ChatUserDao for Dagger by passing the Database from databaseProvider to the module's
 * provideChatUserDao. create and the constructor only store the module and the provider.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.ChatUserDao;

public final class DatabaseModule_ProvideChatUserDaoFactory implements Factory<ChatUserDao> {
    private final DatabaseModule module;
    private final Provider<Database> databaseProvider;

    public DatabaseModule_ProvideChatUserDaoFactory(DatabaseModule module, Provider<Database> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static ChatUserDao provideChatUserDao(DatabaseModule module, Database database) {
        return Preconditions.checkNotNullFromProvides(module.provideChatUserDao(database));
    }

    public static DatabaseModule_ProvideChatUserDaoFactory create(DatabaseModule module, Provider<Database> databaseProvider) {
        return new DatabaseModule_ProvideChatUserDaoFactory(module, databaseProvider);
    }

    @Override
    public ChatUserDao get() {
        // Each get asks for a Database again; whether it is the same instance depends on the
        // provider. A null DAO fails in checkNotNullFromProvides.
        return provideChatUserDao(module, databaseProvider.get());
    }
}
