/*
 * Runs the download and update services under Robolectric against a ConferenceBackend started on
 * the port of the app's base_url, then reads the results back from the app's Room database and
 * PreferenceStore. setUp subscribes to UpdateEvent on the app's event bus and puts every event
 * into one list. run records how many events are already there, starts a service, and pumps the
 * main looper until an event other than progress arrives after that mark. Every database query
 * goes through io, so Room never runs on the test thread. tearDown stops the backend and closes
 * the database.
 */
package com.cymevo.apiUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import app.banner.PreferenceStore;
import app.events.EventSubscriber;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.models.News;
import com.cymevo.roomDatabase.models.Timeline;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.roomDatabase.pojo.SponsoredGroup;
import com.google.gson.JsonObject;

import backend.ConferenceBackend;
import e3.UpdateEvent;
import io.navus.timm2021.R;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DownloadDataService and UpdateDataService against the backend stand-in, read back through the
 * app's DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServicesTest {
    /**
     * Keeps growing across all the service runs of a test, and run only looks at entries added
     * after its own start index.
     */
    private final List<UpdateEvent> events = new ArrayList<>();
    private ConferenceBackend backend;
    private MyApplication application;
    private PreferenceStore prefs;
    private Database database;

    @Before
    public void setUp() throws Exception {
        application = (MyApplication) RuntimeEnvironment.getApplication();
        prefs = application.getPreferenceStore();
        database = application.getDatabase();
        // Only the port is taken from the configured base URL, so the app's HTTP calls reach this
        // server without any change to the app's settings.
        backend = new ConferenceBackend(HttpUrl.get(application.getString(R.string.base_url)).port(),
                ConferenceBackend.DATA_FILE);
        backend.start();
        application.getEventBus().subscribe(UpdateEvent.class, new EventSubscriber<UpdateEvent>() {
            @Override
            public void onEvent(UpdateEvent event) {
                events.add(event);
            }
        });
    }

    @After
    public void tearDown() {
        backend.stop();
        database.close();
    }

    @Test
    public void downloadStoresTheConference() throws Exception {
        UpdateEvent done = download(1);

        assertEquals(UpdateEvent.DOWNLOADED_TYPE, done.getType());
        assertEquals("splash", done.getCaller());
        // The last event is the downloaded one, so the one before it is the final progress report,
        // which is expected at 100.
        assertEquals(100, events.get(events.size() - 2).getProgress());
        List<SlotPresentation> slots = io(() -> database.presentationDao().getByBlock(101).blockingGet());
        assertEquals(2, slots.size());
        assertEquals("Keynote: the heart in 2030", slots.get(0).getTitle());
        assertEquals("Opening session", slots.get(0).getBlockTitle());
        assertEquals("Cardiology", io(() -> database.blockDao().getCategory(101).blockingGet()).getName());
        List<SponsoredGroup> groups = io(() -> database.sponsorDao().getSponsoredGroups().blockingGet());
        assertEquals("Gold", groups.get(0).getName());
        assertEquals(2, groups.get(1).getSponsors().size());
        assertEquals("https://www.linkedin.com/in/anna-berg-example",
                io(() -> database.delegateDao().getAll().blockingGet()).get(0).getSocialMediaInfo().getLn());
        assertEquals(Integer.valueOf(1), prefs.getConferenceId());
        assertEquals(3, prefs.getDataVersion());
        assertEquals("TIMM 2021", prefs.getSettings().getHomeTitle());
        assertTrue(prefs.getAllDataDownloaded());
    }

    @Test
    public void updateAppliesWhatChangedSinceTheStoredVersion() throws Exception {
        download(1);
        JsonObject news = new JsonObject();
        news.addProperty("id", 150);
        news.addProperty("title", "Late-breaking trials");
        news.addProperty("createdAt", "2021-05-20 12:00:00");
        // Adds a news item and removes block 104 on conference 1, the two changes the update is
        // expected to apply on top of the stored version 3, ending at 5.
        backend.publish(1, "news", news);
        backend.remove(1, "blocks", 104);

        UpdateEvent done = run(UpdateDataService.class, new Intent().putExtra("caller", "main"));

        assertEquals(UpdateEvent.UPDATED_TYPE, done.getType());
        assertEquals("main", done.getCaller());
        List<News> latest = io(() -> database.newsDao().getPage(10, 0).blockingGet());
        assertEquals("Late-breaking trials", latest.get(0).getTitle());
        // The download brought three news items, as the unknown-version test counts, so the
        // published one makes four and comes first.
        assertEquals(4, latest.size());
        assertEquals(0, (int) io(() -> database.blockDao().checkIfExists(104)));
        assertEquals(1, (int) io(() -> database.blockDao().checkIfExists(103)));
        assertEquals(5, prefs.getDataVersion());
    }

    @Test
    public void updateFromAnUnknownVersionAsksForADownload() throws Exception {
        download(1);
        // Version 1 is older than any version the backend can give changes from, so the service
        // only sets forceUpdate and reports UPDATE_TYPE, leaving both the data and the version as
        // they were.
        prefs.setDataVersion(1);

        UpdateEvent done = run(UpdateDataService.class, new Intent().putExtra("caller", "splash"));

        assertEquals(UpdateEvent.UPDATE_TYPE, done.getType());
        assertTrue(prefs.getForceUpdate());
        assertEquals(1, prefs.getDataVersion());
        assertEquals(3, (int) io(() -> database.newsDao().getPage(10, 0).blockingGet().size()));
    }

    @Test
    public void downloadKeepsTheTimelineOfTheSameConferenceOnly() throws Exception {
        download(1);
        // A timeline row for presentation 101 makes it a favorite. Downloading the same conference
        // again keeps it, which the count of 1 confirms, but switching to conference 2 clears it.
        io(() -> database.timelineDao().insert(new Timeline(101, 1, 0)));
        download(1);
        assertEquals(1, (int) io(() -> database.presentationDao().getFavorites().blockingGet().size()));

        download(2);

        assertTrue(io(() -> database.timelineDao().getAdded().blockingGet()).isEmpty());
        assertEquals(0, (int) io(() -> database.presentationDao().checkIfExists(101)));
        assertEquals("Cardio Update 2021", prefs.getSettings().getHomeTitle());
    }

    @Test
    public void failedDownloadReportsTheBackendsMessageAndKeepsTheData() throws Exception {
        download(1);

        // Conference 7 is unknown to the backend, so the error event carries the backend's message
        // while the stored conference 1 stays in place.
        UpdateEvent done = download(7);

        assertEquals(UpdateEvent.ERROR_TYPE, done.getType());
        assertEquals("No such conference", done.getMessage());
        assertEquals(Integer.valueOf(1), prefs.getConferenceId());
        assertFalse(io(() -> database.presentationDao().getByBlock(101).blockingGet()).isEmpty());
    }

    private UpdateEvent download(int conferenceId) throws InterruptedException {
        return run(DownloadDataService.class, new Intent().putExtra("conference_id", conferenceId));
    }

    /**
     * Starts the service and waits for the event that ends its work.
     */
    private UpdateEvent run(Class<? extends Service> service, Intent intent) throws InterruptedException {
        // Events already in the list come from earlier runs and are skipped.
        int seen = events.size();
        // startCommand with flags 0 and start id 1 starts the service's work. That work completes
        // asynchronously, hence the polling loop.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper lets posted work run, including the event-bus deliveries that
            // this loop is waiting for.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = seen; i < events.size(); i++) {
                // PROGRESS events are interim. The first event of any other type ends the run,
                // whether it reports success, an update request or an error.
                if (!events.get(i).getType().equals(UpdateEvent.PROGRESS_TYPE)) return events.get(i);
            }
            Thread.sleep(20);
        }
        // The test fails after twenty seconds without a final event, so it does not wait forever.
        fail("the service did not finish");
        return null;
    }

    /**
     * Room refuses the main thread, which is the test's.
     */
    private static <T> T io(Callable<T> query) {
        // subscribeOn moves the query to the io scheduler, while blockingGet keeps the test thread
        // waiting for its value.
        return Single.fromCallable(query).subscribeOn(Schedulers.io()).blockingGet();
    }
}
