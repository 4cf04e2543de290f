/*
 * Each test runs on a fresh AppDriver, opens the home screen of conference 1 and taps its
 * "Delegates" entry to reach the directory. One test filters the list through the toolbar's search
 * view. The other opens a delegate and checks the details page and its link chip, which starts a
 * view only after a dialog is confirmed. openDelegates is the shared path to the list, and
 * tearDown stops the driver after every test.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.ui.activities.delegateDetailsActivity.DelegateDetailsActivity;
import com.cymevo.ui.activities.delegatesListActivity.DelegatesActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The delegates directory, opened from the home screen through the intent router, its search and
 * one delegate's page.
 */
@RunWith(RobolectricTestRunner.class)
public class DelegatesTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // A new driver per test keeps lists and preferences from one test out of the next.
        driver = new AppDriver(null);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void delegatesAreListedAndFilteredBySearch() throws Exception {
        Activity delegates = openDelegates();
        // settle() yields the screen's texts, checked here for the title and three name and
        // affiliation pairs.
        assertTrue(driver.settle().containsAll(Arrays.asList("Delegates", "Anna Berg", "City Clinic",
                "Clara Costa", "Imaging Institute", "Jonas Weber", "Heart Centre")));

        SearchView search = (SearchView) ((Toolbar) delegates.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Expands the action view as a tap on the search icon would, then types the query without
        // submitting it.
        search.setIconified(false);
        search.setQuery("heart", false);
        List<String> texts = driver.settle();

        // "heart" occurs only in Jonas Weber's affiliation, not his name, so the filter keeps rows
        // that match on affiliation.
        assertTrue(texts.contains("Jonas Weber"));
        assertFalse(texts.contains("Anna Berg"));
        assertFalse(texts.contains("Clara Costa"));
    }

    @Test
    public void delegateOpensWithItsLinkAfterConfirmation() throws Exception {
        AppDriver.click(openDelegates(), "Anna Berg");
        Activity details = driver.next();
        assertEquals(DelegateDetailsActivity.class, details.getClass());
        List<String> texts = driver.settle();
        assertTrue(texts.containsAll(Arrays.asList("Anna Berg", "Dr.", "City Clinic", "LinkedIn")));
        assertTrue(String.join(" ", texts).contains("Cardiologist."));

        details.findViewById(R.id.social_chip).performClick();
        // The chip asks first, so nothing is started until the dialog's positive button is
        // pressed.
        assertEquals(null, shadowOf(details).getNextStartedActivity());
        AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals("https://www.linkedin.com/in/anna-berg-example",
                shadowOf(details).getNextStartedActivity().getData().toString());

        // Back on the list, a delegate without a link gets a details page whose chip is GONE, not
        // merely invisible.
        driver.back();
        AppDriver.click(driver.current(), "Jonas Weber");
        assertEquals(View.GONE, driver.next().findViewById(R.id.social_chip).getVisibility());
    }

    /**
     * Opens home for conference 1, taps "Delegates" and asserts the next activity is the list
     * before returning it.
     */
    private Activity openDelegates() throws Exception {
        HomeActivity home = (HomeActivity) driver.home(1);
        AppDriver.click(home, "Delegates");
        Activity delegates = driver.next();
        assertEquals(DelegatesActivity.class, delegates.getClass());
        return delegates;
    }
}
