package di;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.ChatUserDao;

/**
 * Gets a ChatUserDao from module.provideChatUserDao, using the Database that databaseProvider
 * supplies.
 */
public final class DatabaseModule_ProvideChatUserDaoFactory implements ge.a_2 {
    private final DatabaseModule module;
    private final ge.a_2<Database> databaseProvider;

    public DatabaseModule_ProvideChatUserDaoFactory(DatabaseModule module, ge.a_2<Database> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static ChatUserDao provideChatUserDao(DatabaseModule module, Database database) {
        return kc.b_2.c(module.provideChatUserDao(database));
    }

    public static DatabaseModule_ProvideChatUserDaoFactory create(DatabaseModule module, ge.a_2<Database> databaseProvider) {
        return new DatabaseModule_ProvideChatUserDaoFactory(module, databaseProvider);
    }

    @Override
    public ChatUserDao get() {
        // The Database is fetched again on every call, so databaseProvider decides whether one
        // instance is shared.
        return provideChatUserDao(module, databaseProvider.get());
    }
}
