/*
 * Opens the news list from the home screen of conference 1 and one article from the home screen
 * itself. Screens.home waits until the app has fetched news, so an item published to the backend
 * beforehand already appears. The second test checks the article's HTML text and image, a tracking
 * event sent for showing it, and the shared link.
 */
package app.screens;

import static app.screens.Screens.started;
import static app.screens.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.cymevo.roomDatabase.models.News;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.newsActivity.NewsActivity;
import com.cymevo.ui.activities.newsDetails.NewsDetailsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The news of the conference and one article.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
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
    public void newsListOpensEachArticle() throws Exception {
        // Screens.home returns only after the stored news time is set, that is, after the news
        // request finished.
        HomeActivity home = Screens.home(driver, 1);
        Intent intent = tap(home, "News");
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        Activity news = driver.start(intent);
        String text = String.join("|", AppDriver.texts(news));
        // Joining with "|" checks the order as one run: titles with their dates, newest first; the
        // first argument prints the whole text on failure.
        assertTrue(text, text.contains("Shuttle service|2021-05-10 10:00:00|Programme online|2021-05-05 10:00:00|Welcome to TIMM 2021"));

        Intent article = tap(news, "Programme online");

        assertEquals(NewsDetailsActivity.class.getName(), article.getComponent().getClassName());
        // The article's intent carries the News object itself, here id 102.
        assertEquals(102, ((News) article.getSerializableExtra("news_data")).getId());
    }

    @Test
    public void articleShowsItsHtmlContentAndIsShared() throws Exception {
        JsonObject item = new JsonObject();
        item.addProperty("id", 160);
        item.addProperty("title", "Floor plan online");
        // The image points under the app's base URL, so it is loaded from the same backend.
        item.addProperty("content", "<p>Find your way.</p><img src=\"" + driver.application.getString(R.string.base_url) + "images/plan.png\">");
        item.addProperty("createdAt", "2021-05-18 09:00:00");
        // Published to conference 1 before home opens, so the home screen's news request returns
        // it.
        driver.backend.publish(1, "news", item);
        HomeActivity home = Screens.home(driver, 1);

        Activity article = driver.start(tap(home, "Floor plan online"));

        assertTrue(AppDriver.texts(article).contains("Floor plan online"));
        TextView content = article.findViewById(R.id.content_text);
        assertTrue(content.getText().toString().startsWith("Find your way."));
        // The image tag becomes the first ImageSpan in the content text.
        ImageSpan image = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0];
        // The test waits until the drawable is wider than one pixel, meaning the image has been
        // loaded into the span.
        driver.waitUntil(() -> image.getDrawable().getBounds().width() > 1);
        // Showing the article sends a SHOWN event whose target is the article id.
        driver.waitUntil(() -> tracked("SHOWN", "160"));

        article.findViewById(R.id.share_button).performClick();
        Intent share = started(article);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text is the article's link, built from conference 1 and article 160.
        assertEquals("https://www.example.org/1/article/160",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Scans the backend's tracked events for one with both the action and the target id, comparing
     * them as strings; it returns false when none matches.
     */
    private boolean tracked(String action, String id) {
        for (JsonElement element : driver.backend.tracked()) {
            if (action.equals(element.getAsJsonObject().get("action").getAsString())
                    && id.equals(element.getAsJsonObject().get("targetId").getAsString())) return true;
        }
        return false;
    }
}
