/*
 * Dagger module that builds the Room database and exposes four of its DAOs, each taken from the
 * Database the graph supplies.
 */
package di;

import android.content.Context;

import androidx.room.Room;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.BlockDao;
import com.cymevo.roomDatabase.dao.ChatUserDao;
import com.cymevo.roomDatabase.dao.ConferenceDao;
import com.cymevo.roomDatabase.dao.CountryDao;

import dagger.Module;
import dagger.Provides;

@Module
public class DatabaseModule {

    @Provides
    public Database provideDatabase(Context context) {
        // The name is the database file on the device; changing it makes Room open a different,
        // empty database.
        return Room.databaseBuilder(context, Database.class, "conference.db").build();
    }

    @Provides
    public BlockDao provideBlockDao(Database database) {
        return database.blockDao();
    }

    @Provides
    public ChatUserDao provideChatUserDao(Database database) {
        return database.chatUserDao();
    }

    @Provides
    public ConferenceDao provideConferenceDao(Database database) {
        return database.conferenceDao();
    }

    @Provides
    public CountryDao provideCountryDao(Database database) {
        return database.countryDao();
    }
}
