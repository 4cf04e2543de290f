/*
 * Walks the materials tab of conference 1: its day tabs and presentation list, the search
 * suggestions, and one material's file fetched, unpacked and previewed. Every test reaches
 * MaterialsActivity through openMaterials, and driver.next hands over each screen that a click
 * started. A fresh AppDriver per test, stopped afterwards, keeps downloaded files and state from
 * leaking between tests.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.ui.activities.materialsActivity.MaterialsActivity;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The materials tab: presentations with materials by day, search suggestions, and a material's
 * files fetched from the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void materialsShowOneTabPerDayAndOpenAPresentation() throws Exception {
        Activity materials = openMaterials();
        List<String> texts = driver.settle();
        // The first five texts on screen are the title, one tab per day, then the first day's
        // presentations in order.
        assertEquals(Arrays.asList("Materials", "Thu 20.5.", "Fri 21.5.", "Keynote: the heart in 2030", "Opening session"),
                texts.subList(0, 5));

        AppDriver.click(materials, "Keynote: the heart in 2030");

        // driver.next returns the screen the click started, here the presentation's details with
        // its materials listed.
        assertEquals(PresentationDetailsActivity.class, driver.next().getClass());
        assertTrue(driver.settle().containsAll(Arrays.asList("Keynote: the heart in 2030", "Keynote slides", "Keynote webcast")));
    }

    @Test
    public void searchSuggestsPresentationsWithMaterialsAndOpensOne() throws Exception {
        Activity materials = openMaterials();
        // The search field is the action view of the toolbar menu's search item.
        SearchView search = (SearchView) ((Toolbar) materials.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        // Passing false sets the query without submitting it; the uppercase query still matches
        // "Poster: …", so matching ignores case.
        search.setQuery("POSTER", false);
        driver.settle();

        assertEquals(1, search.getSuggestionsAdapter().getCount());
        ((SearchView.OnSuggestionListener) materials).onSuggestionClick(0);

        Activity details = driver.next();
        // The details screen gets the chosen presentation as a one-element id list, here 105.
        assertEquals(Collections.singletonList(105), ((PresentationsFromList) details.getIntent()
                .getSerializableExtra("presentations")).getPresentationIds());
        assertTrue(driver.settle().contains("Poster: outcomes after ablation"));
    }

    @Test
    public void materialFileIsDownloadedUnpackedListedAndShown() throws Exception {
        AppDriver.click(openMaterials(), "Keynote: the heart in 2030");
        Activity details = driver.next();
        driver.settle();

        AppDriver.click(details, "Keynote slides");
        // The files dialog appears only after the material is fetched, hence the wait.
        driver.waitUntil(() -> AppDriver.dialog() != null);
        AlertDialog files = AppDriver.dialog();
        assertEquals(Arrays.asList("Keynote slides", "Keynote slides.txt"), AppDriver.texts(files));
        File unpacked = new File(driver.application.getExternalFilesDir(null), "101");
        assertTrue(new File(unpacked, "Keynote slides.txt").exists());
        // The archive is unpacked into a folder named after material 101, and the zip itself is
        // not kept.
        assertFalse(new File(driver.application.getExternalFilesDir(null), "material_101.zip").exists());

        // Tapping the first listed file opens its preview.
        files.getListView().performItemClick(files.getListView().getChildAt(0), 0, 0);
        driver.settle();

        Dialog preview = ((DialogFragment) ((FragmentActivity) details).getSupportFragmentManager()
                .findFragmentByTag("preview_dialog")).requireDialog();
        assertTrue(AppDriver.texts(preview).contains("Keynote slides Keynote: the heart in 2030"));
        // The unpacked folder is removed once the preview is showing.
        assertFalse(unpacked.exists());
    }

    private Activity openMaterials() throws Exception {
        // Conference 1's home screen has a Materials row, and clicking it must start
        // MaterialsActivity.
        AppDriver.click(driver.home(1), "Materials");
        Activity materials = driver.next();
        assertEquals(MaterialsActivity.class, materials.getClass());
        return materials;
    }
}
