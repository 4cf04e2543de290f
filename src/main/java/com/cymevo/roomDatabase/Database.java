/*
 * Room database that holds the downloaded conference programme beside the user's own data, with
 * one accessor per DAO. Its two write paths each run in a single transaction. replaceConference
 * empties the programme tables, and optionally the timeline and notes, then stores the new data.
 * updateConference deletes the rows an update lists as deleted, then stores the update's rows.
 * Both end in store, which writes each non-null list through a replace-on-conflict insert, so a
 * row with an existing id overwrites the old one. A null list leaves its table untouched.
 */
package com.cymevo.roomDatabase;

import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.cymevo.models.apiResponseModels.ConferenceData;
import com.cymevo.roomDatabase.dao.BaseDao;
import com.cymevo.roomDatabase.dao.BlockDao;
import com.cymevo.roomDatabase.dao.ChatUserDao;
import com.cymevo.roomDatabase.dao.ConferenceDao;
import com.cymevo.roomDatabase.dao.CountryDao;
import com.cymevo.roomDatabase.dao.DelegateDao;
import com.cymevo.roomDatabase.dao.LocationDao;
import com.cymevo.roomDatabase.dao.MaterialDao;
import com.cymevo.roomDatabase.dao.NewsDao;
import com.cymevo.roomDatabase.dao.NoteDao;
import com.cymevo.roomDatabase.dao.PresentationDao;
import com.cymevo.roomDatabase.dao.SpeakerDao;
import com.cymevo.roomDatabase.dao.SponsorDao;
import com.cymevo.roomDatabase.dao.TimelineDao;
import com.cymevo.roomDatabase.dao.TrackUserActionDao;
import com.cymevo.roomDatabase.models.Block;
import com.cymevo.roomDatabase.models.BlockCategory;
import com.cymevo.roomDatabase.models.ChatUser;
import com.cymevo.roomDatabase.models.Conference;
import com.cymevo.roomDatabase.models.Country;
import com.cymevo.roomDatabase.models.Delegate;
import com.cymevo.roomDatabase.models.Event;
import com.cymevo.roomDatabase.models.Location;
import com.cymevo.roomDatabase.models.Material;
import com.cymevo.roomDatabase.models.News;
import com.cymevo.roomDatabase.models.Note;
import com.cymevo.roomDatabase.models.Presentation;
import com.cymevo.roomDatabase.models.Speaker;
import com.cymevo.roomDatabase.models.Sponsor;
import com.cymevo.roomDatabase.models.Timeline;
import com.cymevo.roomDatabase.models.TrackUserAction;

import java.util.Collections;
import java.util.List;

/**
 * The app's database: the downloaded conference and the user's timeline, notes, chat contacts
 * and pending tracking actions.
 */
@androidx.room.Database(entities = {Conference.class, BlockCategory.class, Block.class, Location.class,
        Presentation.class, Speaker.class, Material.class, Sponsor.class, News.class, Delegate.class,
        Country.class, Event.class, ChatUser.class, Note.class, Timeline.class, TrackUserAction.class},
        version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class Database extends RoomDatabase {

    public abstract ConferenceDao conferenceDao();

    public abstract BlockDao blockDao();

    public abstract LocationDao locationDao();

    public abstract PresentationDao presentationDao();

    public abstract SpeakerDao speakerDao();

    public abstract MaterialDao materialDao();

    public abstract SponsorDao sponsorDao();

    public abstract NewsDao newsDao();

    public abstract DelegateDao delegateDao();

    public abstract CountryDao countryDao();

    public abstract ChatUserDao chatUserDao();

    public abstract NoteDao noteDao();

    public abstract TimelineDao timelineDao();

    public abstract TrackUserActionDao trackUserActionDao();

    /**
     * Replaces the stored conference by a downloaded one in one transaction. With
     * otherConference the user's timeline and notes, which belong to the previous conference, go
     * too.
     */
    public void replaceConference(ConferenceData data, boolean otherConference) {
        // With the transaction, a failure in any clear or insert rolls the whole replacement back,
        // and no other connection sees the emptied tables between the clears and the inserts.
        runInTransaction(() -> {
            conferenceDao().clear();
            // Categories have their own table but are cleared through BlockDao, which declares
            // both.
            blockDao().clearCategories();
            blockDao().clear();
            locationDao().clear();
            presentationDao().clear();
            speakerDao().clear();
            materialDao().clear();
            sponsorDao().clear();
            newsDao().clear();
            delegateDao().clear();
            countryDao().clear();
            // This runs only when switching to another conference, because timeline and note rows
            // refer to presentations of the previous one. A refresh of the same conference keeps
            // them.
            if (otherConference) {
                timelineDao().clear();
                noteDao().clear();
            }
            // The store must come after the clears; in the other order the new rows would be wiped
            // and the tables would end empty.
            store(data);
        });
    }

    /**
     * Applies an update in one transaction: its deleted rows go, its rows are written over.
     */
    public void updateConference(ConferenceData data) {
        runInTransaction(() -> {
            // The deleted section is a ConferenceData of its own whose lists hold the rows to
            // remove. Room's @Delete matches them by primary key.
            ConferenceData deleted = data.getDeleted();
            // With no deleted section, the update is a pure upsert.
            if (deleted != null) {
                delete(blockDao(), deleted.getBlocks());
                delete(locationDao(), deleted.getLocations());
                delete(presentationDao(), deleted.getPresentations());
                delete(speakerDao(), deleted.getSpeakers());
                delete(materialDao(), deleted.getMaterials());
                delete(sponsorDao(), deleted.getSponsors());
                delete(newsDao(), deleted.getNews());
                delete(delegateDao(), deleted.getDelegates());
                delete(countryDao(), deleted.getCountries());
                // Categories go through BlockDao's own delete, since the generic helper takes only
                // a BaseDao.
                if (deleted.getCategories() != null) blockDao().deleteCategories(deleted.getCategories());
            }
            // Deletions run before the store. If deleted.presentations holds id 7 and
            // presentations also holds id 7, the old row is removed and the new one is written, so
            // the row survives.
            store(data);
        });
    }

    // The conference row is wrapped in a one-element list because insertAll takes only lists;
    // REPLACE overwrites a stored conference with the same id.
    private void store(ConferenceData data) {
        if (data.getConference() != null) {
            conferenceDao().insertAll(Collections.singletonList(data.getConference()));
        }
        if (data.getCategories() != null) blockDao().insertCategories(data.getCategories());
        insert(blockDao(), data.getBlocks());
        insert(locationDao(), data.getLocations());
        insert(presentationDao(), data.getPresentations());
        insert(speakerDao(), data.getSpeakers());
        insert(materialDao(), data.getMaterials());
        insert(sponsorDao(), data.getSponsors());
        insert(newsDao(), data.getNews());
        insert(delegateDao(), data.getDelegates());
        insert(countryDao(), data.getCountries());
    }

    // A null list means the data carried nothing for that table, which stays as it is; an empty
    // list is passed on and writes nothing.
    private static <T> void insert(BaseDao<T> dao, List<T> items) {
        if (items != null) dao.insertAll(items);
    }

    // Null skips the table, like insert; rows are matched by primary key.
    private static <T> void delete(BaseDao<T> dao, List<T> items) {
        if (items != null) dao.deleteAll(items);
    }
}
