/*
 * Drives the conference app's session screens in Robolectric through an AppDriver. Each test
 * starts at the home screen of conference 1 and steps from screen to screen with driver.next(),
 * which waits for the activity the current screen started and then opens it. Assertions read the
 * visible texts gathered by shown(), the selected state of timeline toggles, and the result
 * intents that screens hand back when going back. Timeline changes are checked on two sides:
 * backendTimeline() asks the backend through TimelineService, and localTimeline() reads the
 * Timeline table directly. The remote write and the local write can land at different times, so
 * each is awaited with waitUntil rather than asserted right after a click.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.models.PresentationId;
import com.cymevo.models.apiPostModels.TimelineIds;
import com.cymevo.retrofit.apiServices.TimelineService;
import com.cymevo.roomDatabase.models.Location;
import com.cymevo.roomDatabase.models.Timeline;
import com.cymevo.ui.activities.blockDetailsActivity.BlockDetailsActivity;
import com.cymevo.ui.activities.googleMap.MapsActivity;
import com.cymevo.ui.activities.myTimelineActivity.MyTimelineActivity;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.activities.programActivity.ProgramActivity;
import com.cymevo.ui.activities.recommendedActivity.RecommendedActivity;
import com.cymevo.ui.activities.speakerActivity.SpeakerActivity;
import com.cymevo.ui.activities.speakerInformationActivity.SpeakerInformationActivity;

import io.navus.timm2021.R;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.banner.PreferenceStore;
import app.start.AppDriver;

/**
 * The programme, its blocks and presentations, the timeline, recommendations and speakers of the
 * stored conference, each opened from its caller, starting at the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {
    /**
     * Made again for every test in setUp; it holds the backend and the stack of open screens, so
     * tearDown must stop it.
     */
    private AppDriver driver;
    /**
     * The running application's preference store, kept so that a test can rewrite the stored
     * settings JSON.
     */
    private PreferenceStore prefs;
    /**
     * Home screen of conference 1, already reached when each test starts; openBlock and the router
     * calls begin from it.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // A null print stream keeps the driver from printing each screen's texts.
        driver = new AppDriver(null);
        prefs = driver.application.getPreferenceStore();
        // home(1) accepts the terms, stores conference 1 through DownloadDataService, launches the
        // app and follows the screens until HomeActivity.
        home = driver.home(1);
    }

    @After
    public void tearDown() {
        // Destroys the screens still open, stops the backend and closes the database, so neither
        // screens nor backend outlive this test.
        driver.stop();
    }

    @Test
    public void programShowsTheBlocksOfItsDaysAndOpensOne() throws Exception {
        home.findViewById(R.id.navigation_program).performClick();
        // next() opens the activity that the click started, so the class check is made on the
        // screen the program button asked for.
        assertEquals(ProgramActivity.class, driver.next().getClass());
        List<String> texts = shown();
        // containsAll ignores order and extra texts: both day labels and a block with its time
        // range only need to be on screen somewhere.
        assertTrue(texts.containsAll(Arrays.asList("Programme", "Thu 20.5.", "Fri 21.5.", "Opening session", "09:00 - 10:30", "Imaging in practice")));

        // click() finds the visible TextView with exactly this text and climbs to its first
        // clickable ancestor, so the whole row gets the tap.
        click("Opening session");
        assertEquals(BlockDetailsActivity.class, driver.next().getClass());
        assertTrue(shown().containsAll(Arrays.asList("Opening session", "Live", "Cardiology", "Hall A",
                "Chairs: M. Keller, L. Novak", "Keynote: the heart in 2030", "Ten years of TAVI")));
    }

    @Test
    public void blockTimelineToggleIsStoredAndSentThenRemovedTheSameWay() throws Exception {
        Activity block = openBlock("Opening session");
        // The toggle is the row_action view inside the first child of the block's list, which is
        // the first presentation row.
        View toggle = ((RecyclerView) block.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.row_action);

        toggle.performClick();
        // The click must reach both sides; the local row then reads 101:1:0, that is, presentation
        // 101, synced 1 and removed 0.
        driver.waitUntil(() -> backendTimeline().contains(101));
        driver.waitUntil(() -> localTimeline().equals("101:1:0"));
        assertTrue(toggle.isSelected());

        // A second click undoes the add: 101 leaves the backend, and the local table ends with no
        // rows at all, not with a row marked removed.
        toggle.performClick();
        driver.waitUntil(() -> !backendTimeline().contains(101));
        driver.waitUntil(() -> localTimeline().isEmpty());
        assertFalse(toggle.isSelected());

        // 101 is still in the result after being toggled off again, so the list names every
        // presentation touched here, not only the ones now on the timeline.
        block.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(block).getResultCode());
        assertEquals(Arrays.asList(101), shadowOf(block).getResultIntent().getIntegerArrayListExtra("presentation_ds"));
    }

    @Test
    public void presentationWhoseRemovalIsStillPendingIsAddedAgain() throws Exception {
        // a removal that did not reach the backend leaves its row marked removed
        Completable.fromAction(() -> driver.application.getDatabase().timelineDao().insert(new Timeline(101, 0, 1)))
                .subscribeOn(Schedulers.io()).blockingAwait();
        Activity block = openBlock("Opening session");
        View toggle = ((RecyclerView) block.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.row_action);
        // A row marked removed counts as off, so the toggle starts unselected.
        assertFalse(toggle.isSelected());

        // Tapping adds the presentation again; the table must end as the single string 101:1:0, so
        // the old row is reused rather than a second row added.
        toggle.performClick();

        driver.waitUntil(() -> backendTimeline().contains(101));
        assertTrue(toggle.isSelected());
        driver.waitUntil(() -> localTimeline().equals("101:1:0"));
    }

    @Test
    public void detailsPageThroughTheBlocksPresentationsAndReturnTheToggledOnes() throws Exception {
        Activity block = openBlock("Opening session");
        // details_button opens PresentationDetailsActivity at the block's first presentation.
        block.findViewById(R.id.details_button).performClick();
        Activity details = driver.next();
        assertEquals(PresentationDetailsActivity.class, details.getClass());
        assertTrue(shown().containsAll(Arrays.asList("Keynote: the heart in 2030", "Where cardiology goes.", "Maria Keller", "Keynote slides")));
        // On the first presentation there is no earlier one, so previous_button is disabled.
        assertFalse(details.findViewById(R.id.previous_button).isEnabled());

        // Paging replaces the content within the same activity; the missing Maria Keller shows
        // that the first presentation's speaker is gone.
        details.findViewById(R.id.next_button).performClick();
        List<String> texts = shown();
        assertTrue(texts.containsAll(Arrays.asList("Ten years of TAVI", "Luka Novak")));
        assertFalse(texts.contains("Maria Keller"));
        // The second presentation is the last one, so next_button is disabled as well.
        assertFalse(details.findViewById(R.id.next_button).isEnabled());
        details.findViewById(R.id.timeline_button).performClick();
        driver.waitUntil(() -> backendTimeline().contains(102));

        // Only 102, the presentation toggled on this screen, is returned; 101, which was only
        // paged past, is not.
        details.onBackPressed();
        assertEquals(Arrays.asList(102), shadowOf(details).getResultIntent().getIntegerArrayListExtra("presentation_ds"));
    }

    @Test
    public void mapLinkOpensTheFloorPlanOrDirectionsWithGoogleMaps() throws Exception {
        Activity block = openBlock("Opening session");

        // While the settings hold useGoogleMaps false, map_link starts MapsActivity with the
        // block's Location as a serializable extra.
        block.findViewById(R.id.map_link).performClick();
        Intent map = shadowOf(block).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Hall A", ((Location) map.getSerializableExtra("location")).getName());

        // Flips useGoogleMaps in the serialized settings and stores the result through
        // setAdditionalAct; the replace matches only if Gson writes the pair exactly as
        // "useGoogleMaps":false, with no spaces.
        prefs.setAdditionalAct(new com.google.gson.Gson().toJson(prefs.getSettings()).replace("\"useGoogleMaps\":false", "\"useGoogleMaps\":true"));
        block.findViewById(R.id.map_link).performClick();
        // The same link now starts an ACTION_VIEW intent whose data string holds the location's
        // coordinates, instead of an in-app screen.
        Intent directions = shadowOf(block).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString().contains("48.2082,16.3738"));
    }

    @Test
    public void postersFromTheRouterAreListedToTag() throws Exception {
        // The app's intent router opens ProgramActivity for the key e_posters, titled Posters.
        driver.application.getAppComponent().intentRouter().navigateTo("e_posters", "Posters", home);
        Activity posters = driver.next();
        assertEquals(ProgramActivity.class, posters.getClass());
        List<String> texts = shown();
        assertTrue(texts.containsAll(Arrays.asList("Posters", "Poster: outcomes after ablation")));
        // Not every programme entry is listed here: "Poster walk" must be absent.
        assertFalse(texts.contains("Poster walk"));

        // row_action is looked up two parents above the title TextView, in the row that holds it.
        View tag = ((View) find(posters.getWindow().getDecorView(), "Poster: outcomes after ablation").getParent().getParent())
                .findViewById(R.id.row_action);
        tag.performClick();
        // Tagging sends 105 to the backend timeline, and the screen then shows "Poster tagged".
        driver.waitUntil(() -> backendTimeline().contains(105));
        assertTrue(shown().contains("Poster tagged"));
    }

    @Test
    public void recommendedListOpensAPresentationAndReturnsTheToggledIds() throws Exception {
        // The home screen's "AI recommendations" entry opens RecommendedActivity.
        click("AI recommendations");
        Activity recommended = driver.next();
        assertEquals(RecommendedActivity.class, recommended.getClass());
        assertTrue(shown().containsAll(Arrays.asList("Keynote: the heart in 2030", "Ten years of TAVI", "Cardiac MRI for beginners")));
        ((RecyclerView) recommended.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.row_action).performClick();

        // The first row's toggle added 101; the third presentation is now opened so that it can be
        // toggled from its details screen.
        click("Cardiac MRI for beginners");
        Activity details = driver.next();
        assertTrue(shown().containsAll(Arrays.asList("Cardiac MRI for beginners", "Basics of cardiac MRI.", "Sofia Ortiz")));
        details.findViewById(R.id.timeline_button).performClick();
        driver.waitUntil(() -> backendTimeline().containsAll(Arrays.asList(101, 103)));
        details.onBackPressed();
        // The details screen was opened by next(), not left through the driver's back(), so its
        // result is handed to the recommended screen by hand, as Android would do on return.
        shadowOf(recommended).receiveResult(details.getIntent(), Activity.RESULT_OK, shadowOf(details).getResultIntent());

        // The recommended screen's result merges its own toggle (101) with the one from the
        // details screen (103), in that order.
        recommended.onBackPressed();
        assertEquals(Arrays.asList(101, 103), shadowOf(recommended).getResultIntent().getIntegerArrayListExtra("presentation_ds"));
    }

    @Test
    public void myTimelineSyncsWithTheBackendFirst() throws Exception {
        // A TimelineService built on the app's Retrofit seeds the backend directly with 102 and
        // 103.
        TimelineService service = driver.application.getRetrofit().create(TimelineService.class);
        service.addToTimeline(new TimelineIds(Arrays.asList(102, 103), 1), 1).blockingGet();
        // Local rows for 102 and 104: once synced, the backend must hold 103 and 104, so the row
        // for 102 has to remove it there and the row for 104 has to add it.
        Completable.fromAction(() -> {
            driver.application.getDatabase().timelineDao().insert(new Timeline(102, 0, 1));
            driver.application.getDatabase().timelineDao().insert(new Timeline(104, 0, 0));
        }).subscribeOn(Schedulers.io()).blockingAwait();

        // The router key timeline opens the user's timeline screen.
        driver.application.getAppComponent().intentRouter().navigateTo("timeline", "My timeline", home);
        assertEquals(MyTimelineActivity.class, driver.next().getClass());

        // Exact set equality: 102 gone, 103 kept from the backend, 104 added from the local table.
        driver.waitUntil(() -> backendTimeline().equals(new HashSet<>(Arrays.asList(103, 104))));
        List<String> texts = shown();
        assertTrue(texts.containsAll(Arrays.asList("My timeline", "Cardiac MRI for beginners", "CT or MRI?")));
        // The TAVI talk (102) must be missing, so the list reflects the synced timeline.
        assertFalse(texts.contains("Ten years of TAVI"));
    }

    @Test
    public void speakersOpenOneSpeakerWithTheirPresentations() throws Exception {
        // AppDriver.click climbs to the first ancestor with a click listener, unlike the local
        // click(), which stops at the first clickable one.
        AppDriver.click(home, "Speakers");
        assertEquals(SpeakerActivity.class, driver.next().getClass());
        assertTrue(shown().containsAll(Arrays.asList("Speakers", "Maria Keller", "University Hospital", "Sofia Ortiz")));

        click("Maria Keller");
        assertEquals(SpeakerInformationActivity.class, driver.next().getClass());
        List<String> texts = shown();
        assertTrue(texts.containsAll(Arrays.asList("Prof. Dr. University Hospital", "Cardiologist.", "Keynote: the heart in 2030", "CT or MRI?")));
        // The speaker page lists her own presentations, even across blocks, but not the TAVI talk
        // of her co-chair.
        assertFalse(texts.contains("Ten years of TAVI"));

        click("CT or MRI?");
        Activity details = driver.next();
        assertTrue(shown().containsAll(Arrays.asList("CT or MRI?", "Sofia Ortiz", "Maria Keller")));
        // Tapping a co-speaker opens another SpeakerInformationActivity on top of the details
        // screen.
        click("Sofia Ortiz");
        assertTrue(driver.next() instanceof SpeakerInformationActivity);
        assertTrue(shown().contains("Radiologist."));
        // not opened from a block: its line opens the block
        details.findViewById(R.id.subtitle_text).performClick();
        // The block intent is read from the details screen's own started activities, not opened
        // through next().
        assertEquals(BlockDetailsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Goes to the programme, then opens the titled block; each shown() lets a screen finish
     * loading before the next step, so the row exists to be tapped and the block is filled in when
     * it is returned.
     */
    private Activity openBlock(String title) throws Exception {
        home.findViewById(R.id.navigation_program).performClick();
        driver.next();
        shown();
        click(title);
        Activity block = driver.next();
        shown();
        return block;
    }

    /**
     * The texts of the current screen once its work is done, trimmed.
     */
    private List<String> shown() throws InterruptedException {
        // settle() idles the main looper until two reads of the texts in a row match; trimming
        // removes padding so that the exact strings in the tests compare equal.
        List<String> texts = new ArrayList<>();
        for (String text : driver.settle()) texts.add(text.trim());
        return texts;
    }

    /**
     * Taps the row or item showing the text.
     */
    private void click(String text) {
        // Searches from the current screen's decor view, then climbs parents until one is
        // clickable, so a tap on a row's label reaches the row.
        View view = find(driver.current().getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Depth-first, and the first match wins. Unlike AppDriver's find, hidden groups are still
     * searched, and only the matching TextView must be shown; contentEquals compares against the
     * CharSequence, so styled text matches too.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Set<Integer> backendTimeline() {
        Set<Integer> ids = new HashSet<>();
        // Each call builds a TimelineService and blocks on its first response, so the set reflects
        // the backend at that moment; waitUntil polls it repeatedly.
        for (PresentationId id : driver.application.getRetrofit().create(TimelineService.class).getTimeline(1).blockingFirst().getData()) {
            ids.add(id.getPresentationId());
        }
        return ids;
    }

    /**
     * The local rows as "presentation:synced:removed".
     */
    private String localTimeline() {
        StringBuilder rows = new StringBuilder();
        // Reads the Room table through the raw open helper; rows are joined without a separator,
        // so equality with "101:1:0" also proves there is exactly one row.
        try (android.database.Cursor cursor = driver.application.getDatabase().getOpenHelper().getReadableDatabase().query("SELECT * FROM Timeline")) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getInt(cursor.getColumnIndexOrThrow("presentationId"))).append(':')
                        .append(cursor.getInt(cursor.getColumnIndexOrThrow("synced"))).append(':')
                        .append(cursor.getInt(cursor.getColumnIndexOrThrow("removed")));
            }
        }
        return rows.toString();
    }
}
