/*
 * Opens the More tab from the home screen of conference 1 and checks where each of its rows leads.
 * Screens.tap clears intents started earlier and returns the one the row started, so every
 * assertion sees only that row's effect. Rows that open a dialog are checked through the latest
 * dialog and dismissed or confirmed before the next row.
 */
package app.screens;

import static app.screens.Screens.click;
import static app.screens.Screens.dialogShowing;
import static app.screens.Screens.started;
import static app.screens.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.cymevo.ui.activities.congressActivity.InfoActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.menuActivity.MoreActivity;
import com.cymevo.ui.activities.notificationActivity.NotificationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The more tab: its rows and where each leads.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreScreenTest {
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
    public void rowsLeadWhereTheySay() throws Exception {
        HomeActivity home = Screens.home(driver, 1);
        // Selecting the More item makes home start MoreActivity, whose intent started picks up so
        // the driver can launch it.
        home.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.navigation)
                .setSelectedItemId(R.id.navigation_more);
        MoreActivity more = (MoreActivity) driver.start(started(home));
        assertTrue(AppDriver.texts(more).containsAll(Arrays.asList("About TIMM 2021", "Conference info", "Follow us", "Wi-Fi")));

        assertEquals(InfoActivity.class.getName(), tap(more, "Conference info").getComponent().getClassName());
        assertEquals(NotificationActivity.class.getName(), tap(more, "Notifications").getComponent().getClassName());
        // Link rows start view intents; their data strings are compared as given.
        assertEquals("https://www.vendor.example/uploads/privacy-policy.pdf", tap(more, "Privacy policy").getDataString());
        assertEquals("mailto:support@helpdesk.example", tap(more, "Help").getDataString());
        assertEquals("market://details?id=io.navus.timm2021", tap(more, "Rate the app").getDataString());
        Intent share = tap(more, "Share the app");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing wraps the actual intent in a chooser, and the shared text ends with the store
        // details path.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=io.navus.timm2021"));

        click(more, "Follow us");
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals("https://twitter.com/hashtag/conf1", started(more).getDataString());

        click(more, "Wi-Fi");
        driver.settle();
        // dialogShowing fails unless the latest dialog is showing and contains the text; the
        // dialog is dismissed before the next row is clicked.
        dialogShowing("Network: CONF, password: welcome").dismiss();
        click(more, "Terms of use");
        driver.settle();
        dialogShowing("Terms of use").dismiss();
        click(more, "Contact");
        driver.settle();
        ((AlertDialog) dialogShowing(more.getString(R.string.contact_info))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals(Intent.ACTION_SENDTO, started(more).getAction());
    }
}
