package app.start;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.landingHome.LandingActivity;
import com.cymevo.ui.activities.termsAppActivity.TermsAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.navus.timm2021.R;

/**
 * The start command (README): a first start of the app from the manifest's launcher, printing what
 * each screen shows: the terms are accepted, the first event of the landing screen is picked, its
 * data is downloaded from the backend stand-in and the home screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(System.out);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void start() throws Exception {
        driver.launch();
        Activity terms = driver.nextUntil(TermsAppActivity.class);
        terms.findViewById(R.id.action_button).performClick();
        Activity landing = driver.nextUntil(LandingActivity.class);
        RecyclerView events = landing.findViewById(R.id.recycler_view);
        driver.waitUntil(() -> events.getChildCount() > 0);
        events.getChildAt(0).performClick();
        Activity home = driver.nextUntil(HomeActivity.class);
        driver.settle();
        driver.show(home);
    }
}
