/*
 * Tests the notes of presentation 103, starting from the notes screen reached through the account
 * screen. setUp first signs in to the backend over HTTP with OkHttp and keeps the session cookie.
 * It posts a note there before the app signs in, so the app has to fetch that note from the
 * backend. It then signs in through the login dialog and goes account, My notes, first entry, so
 * that both tests start on NotesActivity with one note listed. backendNotes reads the backend's
 * notes with the same cookie, which lets the tests check changes on the server as well as on
 * screen.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.myNotesActivity.MyNotesActivity;
import com.cymevo.ui.activities.notesActivity.NotesActivity;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import app.start.AppDriver;
import io.navus.timm2021.R;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The user's notes: My notes from the account screen, and the notes of one presentation. A note
 * the user wrote elsewhere (another client) is on the backend before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * One client serves both the setup calls and backendNotes.
     */
    private final OkHttpClient client = new OkHttpClient();
    private AppDriver driver;
    private String baseUrl;
    /**
     * Only the name=value part of the cookie; it is null until login returns, so the login request
     * goes out without a Cookie header.
     */
    private String session;
    private NotesActivity notes;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
        baseUrl = driver.application.getString(R.string.base_url);
        // split(";")[0] drops the cookie's attributes, leaving the value to send back.
        session = call("users/login", "{\"login\":\"anna@example.org\",\"password\":\"secret1\"}").header("Set-Cookie").split(";")[0];
        call("presentations/103/notes", "{\"text\":\"Ask about contrast agents\"}");
        HomeActivity home = (HomeActivity) driver.home(1);
        AccountSupport.signIn(driver, home, "anna@example.org", "secret1");
        // The user image opens the account screen, whose notes row opens My notes.
        home.findViewById(R.id.user_image).performClick();
        driver.next().findViewById(R.id.notes).performClick();
        MyNotesActivity myNotes = (MyNotesActivity) driver.next();
        // My notes shows its list in the first fragment, whose view is the RecyclerView, so the
        // wait needs both the fragment and at least one row.
        driver.waitUntil(() -> !myNotes.getSupportFragmentManager().getFragments().isEmpty()
                && ((RecyclerView) myNotes.getSupportFragmentManager().getFragments().get(0).requireView()).getChildCount() > 0);
        assertTrue(driver.settle().contains("Cardiac MRI for beginners"));
        ((RecyclerView) myNotes.getSupportFragmentManager().getFragments().get(0).requireView()).getChildAt(0).performClick();
        notes = (NotesActivity) driver.next();
        RecyclerView list = notes.findViewById(R.id.recycler_view);
        // Exactly one note, the one posted over HTTP in setUp.
        driver.waitUntil(() -> list.getChildCount() == 1);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void notesOfThePresentationAreAddedAndDeleted() throws Exception {
        List<String> shown = driver.settle();
        assertTrue(shown.contains("Cardiac MRI for beginners"));
        assertTrue(shown.contains("Imaging in practice"));
        assertTrue(shown.contains("Ask about contrast agents"));

        notes.findViewById(R.id.add_button).performClick();
        driver.settle();
        AlertDialog dialog = AccountSupport.latestAlert();
        ((EditText) AccountSupport.fieldWithHint(dialog.getWindow().getDecorView(), "Your note")).setText("Compare with CT");
        AccountSupport.press(driver, dialog, DialogInterface.BUTTON_POSITIVE);
        RecyclerView list = notes.findViewById(R.id.recycler_view);
        driver.waitUntil(() -> list.getChildCount() == 2);
        assertTrue(driver.settle().contains("Compare with CT"));
        assertTrue(backendNotes().contains("Compare with CT"));

        // The first row is the older note, and a long click asks to delete it.
        list.getChildAt(0).performLongClick();
        driver.settle();
        AccountSupport.confirm(driver);

        assertFalse(driver.settle().contains("Ask about contrast agents"));
        // The screen updates before the backend does, so the test waits for the server before
        // checking the remaining notes.
        driver.waitUntil(() -> !backendNotes().contains("Ask about contrast agents"));
        String left = backendNotes();
        assertFalse(left.contains("Ask about contrast agents"));
        assertTrue(left.contains("Compare with CT"));
    }

    @Test
    public void titleOpensThePresentation() throws Exception {
        driver.settle();
        notes.findViewById(R.id.title_text).performClick();

        Activity presentation = driver.next();
        assertEquals(PresentationDetailsActivity.class, presentation.getClass());
        assertTrue(driver.settle().contains("Cardiac MRI for beginners"));
        // Opening the presentation from the title also finishes the notes screen.
        assertTrue(notes.isFinishing());
    }

    /**
     * Wraps IOException in AssertionError, so waitUntil lambdas can call this method without
     * handling a checked exception.
     */
    private String backendNotes() {
        try (Response response = client.newCall(new Request.Builder().url(baseUrl + "notes").header("Cookie", session).build()).execute()) {
            return response.body().string();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Closes the response at once and returns it only for its headers, which stay readable after
     * the body is closed.
     */
    private Response call(String path, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(baseUrl + path).post(RequestBody.create(json, MediaType.get("application/json")));
        if (session != null) request.header("Cookie", session);
        Response response = client.newCall(request.build()).execute();
        response.close();
        return response;
    }
}
