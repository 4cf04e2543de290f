/*
 * Opens live voting from the home screen of conference 1 and drives the voting screens in
 * Robolectric through AppDriver. The landing screen's tabs are read through the fragments of its
 * ViewPagerAdapter, and a voting is opened by tapping its visible row. The question pager and the
 * results pager are then searched for their check boxes, vote button and result rows. A vote is
 * checked in three places: the result lines on screen, the tick beside the chosen answer, and the
 * counts that the app's votingService returns from the backend. A vote in a closed voting must
 * instead show the backend's message in a dialog and change no count.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.cymevo.ui.activities.votingActivity.VotingActivity;
import com.cymevo.ui.activities.votingLandingActivity.VotingLandingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.start.AppDriver;
import app.voting.fragments.ViewPagerAdapter;
import io.navus.timm2021.R;

/**
 * Voting: the conference's votings, one voting's questions, a vote and its results, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VotingTest {
    /**
     * Made again for every test; openLanding reaches the home screen itself.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // A null print stream keeps the screens' texts from being printed.
        driver = new AppDriver(null);
    }

    @After
    public void tearDown() {
        // Closes the open screens and the backend after each test.
        driver.stop();
    }

    @Test
    public void votingIsPickedVotedAndItsResultsShown() throws Exception {
        Activity landing = openLanding();
        assertTrue(driver.settle().containsAll(Arrays.asList("Live voting", "Open", "Closed", "2 questions")));
        // Each tab holds one voting: the open one on the first tab, the closed one on the second.
        assertEquals(Arrays.asList(Arrays.asList("Ten years of TAVI"), Arrays.asList("CT or MRI?")), pages(landing));
        Activity voting = open(landing, "Ten years of TAVI");
        assertEquals(VotingActivity.class, voting.getClass());
        assertTrue(driver.settle().containsAll(Arrays.asList("Ten years of TAVI", "Do you perform TAVI in your centre?",
                "Yes", "No", "Planned", "Results", "Your vote")));

        // Before any vote, all three answers of the first question count zero.
        driver.waitUntil(() -> lines(voting, 0).equals(Arrays.asList("Yes: 0", "No: 0", "Planned: 0")));
        List<CheckBox> answers = boxes(voting);
        // This question takes one answer: checking Yes clears Planned, so the third box must end
        // unchecked.
        answers.get(2).setChecked(true);
        answers.get(0).setChecked(true);
        assertFalse("one answer only", answers.get(2).isChecked());
        voteButton(voting).performClick();
        // The wait is on the results tab, which updates only after the vote comes back.
        driver.waitUntil(() -> lines(voting, 0).contains("Yes: 1"));
        // The chosen answer is marked with a check mark after its label.
        assertTrue(AppDriver.texts(voting).contains("Yes \u2713"));
        assertEquals(Arrays.asList("Yes: 1", "No: 0", "Planned: 0"), lines(voting, 0));
        // Tab 1, "Your vote", lists only the user's own answers.
        assertEquals(Arrays.asList("Yes: 1"), lines(voting, 1));
        // The backend counts per answer, in answer order: one vote for Yes and none for the rest.
        assertEquals("[1,0,0]", driver.application.getAppComponent().votingService().getResults(101).blockingGet()
                .getData().getVotes().toString().replace(" ", ""));

        // the second question takes several answers, and the results follow the page
        this.<ViewPager2>view(voting, R.id.pager).setCurrentItem(1);
        // Waiting for a line of the second question makes sure the results pager has reloaded
        // before the boxes are read again.
        driver.waitUntil(() -> lines(voting, 0).contains("Transfemoral: 0"));
        // The boxes are collected afresh, and only the shown ones, those of page 1, are kept.
        answers = boxes(voting);
        answers.get(0).setChecked(true);
        answers.get(2).setChecked(true);
        voteButton(voting).performClick();
        // Two answers were chosen, so the own-vote tab grows to two lines.
        driver.waitUntil(() -> lines(voting, 1).size() == 2);
        assertEquals(Arrays.asList("Transfemoral: 1", "Subclavian: 1", "Transapical: 0"), lines(voting, 0));
    }

    @Test
    public void voteInAClosedVotingIsRefusedWithTheBackendsMessage() throws Exception {
        Activity landing = openLanding();
        driver.settle();
        // The search box is the action view of the toolbar's search item; submit false means the
        // filtering that the assertion sees comes from the text change alone.
        SearchView search = (SearchView) this.<Toolbar>view(landing, R.id.toolbar).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("mri", false);
        driver.settle();
        // The filter applies on every tab: the first tab empties and the second keeps its one
        // match, and "mri" finds "MRI", so the match ignores case.
        assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList("CT or MRI?")), pages(landing));
        // open() taps only shown rows, so the pager must first be moved to the tab that holds the
        // voting.
        this.<ViewPager>view(landing, R.id.view_pager).setCurrentItem(1);
        driver.settle();
        Activity voting = open(landing, "CT or MRI?");
        // The screen already says that the voting is closed, yet its box and button still take a
        // vote.
        assertTrue(driver.settle().contains("This voting is closed"));

        boxes(voting).get(0).setChecked(true);
        voteButton(voting).performClick();
        // The refused vote surfaces as a dialog whose message is the backend's text.
        driver.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("This voting is closed", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Nothing was counted: both answers stay at zero.
        assertEquals("[0,0]", driver.application.getAppComponent().votingService().getResults(103).blockingGet()
                .getData().getVotes().toString().replace(" ", ""));
    }

    /**
     * Each call starts from a new home screen and reaches the landing screen through the home
     * entry "Live voting".
     */
    private Activity openLanding() throws Exception {
        Activity home = driver.home(1);
        AppDriver.click(home, "Live voting");
        Activity landing = driver.next();
        assertEquals(VotingLandingActivity.class, landing.getClass());
        return landing;
    }

    /**
     * The titles of the votings on each tab.
     */
    private List<List<String>> pages(Activity landing) {
        // Reads every fragment the adapter holds, so tabs off screen count too; each fragment's
        // root view is taken as its RecyclerView, and titles come from the attached rows in order.
        List<List<String>> pages = new ArrayList<>();
        for (Fragment page : ((ViewPagerAdapter) this.<ViewPager>view(landing, R.id.view_pager).getAdapter()).getFragments()) {
            RecyclerView list = (RecyclerView) page.requireView();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            }
            pages.add(titles);
        }
        return pages;
    }

    /**
     * Taps the shown voting row with the title.
     */
    private Activity open(Activity landing, String title) throws Exception {
        // Gathers every RecyclerView under the window, across tabs; isShown skips rows of a tab
        // off screen, so a title found on two tabs is tapped where it is visible.
        List<View> rows = new ArrayList<>();
        collect(landing.getWindow().getDecorView(), RecyclerView.class, rows);
        for (View list : rows) {
            RecyclerView events = (RecyclerView) list;
            for (int i = 0; i < events.getChildCount(); i++) {
                if (events.getChildAt(i).isShown()
                        && ((TextView) events.getChildAt(i).findViewById(R.id.row_title)).getText().toString().equals(title)) {
                    events.getChildAt(i).performClick();
                    return driver.next();
                }
            }
        }
        // Reached only when no shown row carries the title.
        throw new AssertionError("no row " + title);
    }

    /**
     * The answer boxes of the question on screen.
     */
    private List<CheckBox> boxes(Activity voting) {
        // Boxes of other pages held by the pager are dropped by isShown, so indexes count from the
        // first answer of the question on screen.
        List<View> found = new ArrayList<>();
        collect(voting.findViewById(R.id.pager), CheckBox.class, found);
        List<CheckBox> boxes = new ArrayList<>();
        for (View box : found) {
            if (box.isShown()) boxes.add((CheckBox) box);
        }
        return boxes;
    }

    /**
     * CheckBox is a Button too, so boxes are excluded to leave the vote button.
     */
    private View voteButton(Activity voting) {
        List<View> buttons = new ArrayList<>();
        collect(voting.findViewById(R.id.pager), android.widget.Button.class, buttons);
        for (View button : buttons) {
            if (button.isShown() && !(button instanceof CheckBox)) return button;
        }
        throw new AssertionError("no vote button");
    }

    /**
     * The result lines of the results tab at the position.
     */
    private List<String> lines(Activity voting, int tab) {
        // tab indexes the RecyclerViews found depth-first under the results pager; only rows that
        // are attached are read.
        ViewPager results = voting.findViewById(R.id.results_pager);
        List<View> lists = new ArrayList<>();
        collect(results, RecyclerView.class, lists);
        List<String> lines = new ArrayList<>();
        RecyclerView list = (RecyclerView) lists.get(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            lines.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return lines;
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // Depth-first with the parent before its children; adds every view of the type whether
        // shown or not, and leaves visibility to the callers.
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /**
     * Lets the caller pick the view type, as in this.<ViewPager2>view(...), so no cast is needed.
     */
    private <V extends View> V view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
