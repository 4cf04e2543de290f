/*
 * Robolectric tests of the chat screens. The app is driven through the driver, while Peer objects
 * log other users in to the same backend over OkHttp with cookies of their own. Peers post
 * messages and read rooms, contacts and profiles, so each test can check both sides. openChat taps
 * the chat tab, send waits until a message shows and the field empties, and setConnected swaps the
 * shadow's network info and broadcasts the change. setUp sends a sticky connectivity broadcast so
 * that receivers registering later still get one.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.ui.activities.chatActivity.ChatActivity;
import com.cymevo.ui.activities.chatHomeActivity.ChatHomeActivity;
import com.cymevo.ui.activities.chatIntroActivity.ChatIntroActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.List;

import app.start.AppDriver;
import io.navus.timm2021.R;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Chat: the intro and its activation, the room list with its contacts, visibility, deletion and
 * offline banner, and a room's messages, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
        // the system's last connectivity broadcast, which a receiver gets when it registers
        driver.application.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void roomOpensFromTheListAndMessagesGoBothWays() throws Exception {
        Peer jonas = new Peer("jonas@example.org", "secret2");
        // The peer writes into the shared room before the app user signs in, so the room list
        // already holds that conversation when chat opens.
        jonas.call("POST", "chat/rooms/u1_u2/messages", "{\"text\":\"Hello Anna\"}");
        driver.signIn("anna@example.org", "secret1");

        Activity chatHome = openChat(driver.home(1));
        assertEquals(ChatHomeActivity.class, chatHome.getClass());
        assertTrue(driver.settle().containsAll(Arrays.asList("Jonas Weber", "Hello Anna", "1")));

        this.<RecyclerView>view(chatHome, R.id.dialogs_list).getChildAt(0).performClick();
        Activity chat = driver.next();
        assertEquals(ChatActivity.class, chat.getClass());
        assertTrue(driver.settle().containsAll(Arrays.asList("Jonas Weber", "Hello Anna")));

        send(chat, "Hi Jonas");
        JsonArray messages = jonas.call("GET", "chat/rooms/u1_u2/messages", null).getAsJsonArray();
        // Index 1 is the reply, after the peer's first message at index 0.
        assertEquals("Hi Jonas", messages.get(1).getAsJsonObject().get("text").getAsString());

        // the other side's message arrives while the room is open
        jonas.call("POST", "chat/rooms/u1_u2/messages", "{\"text\":\"How are you?\"}");
        driver.waitUntil(() -> AppDriver.texts(chat).contains("How are you?"));
    }

    @Test
    public void contactStartsANewChatAndTheSearchFiltersContactsAndRooms() throws Exception {
        new Peer("jonas@example.org", "secret2").call("POST", "chat/rooms/u1_u2/messages", "{\"text\":\"Hello Anna\"}");
        Peer marta = new Peer("marta@example.org", "secret4");
        // A third user activates chat, which brings the contact list to two contacts.
        marta.call("POST", "chat/activate", null);
        driver.signIn("anna@example.org", "secret1");
        ChatHomeActivity chatHome = (ChatHomeActivity) openChat(driver.home(1));
        driver.settle();

        chatHome.findViewById(R.id.new_chat_button).performClick();
        assertTrue(driver.settle().containsAll(Arrays.asList("Contacts", "2 contacts", "Jonas Weber", "Marta Lind")));
        SearchView search = (SearchView) this.<Toolbar>view(chatHome, R.id.toolbar).getMenu().findItem(R.id.action_search).getActionView();
        // The query keeps only the matching contact and filters the existing room list down to
        // zero items.
        search.setQuery("mar", false);
        List<String> texts = driver.settle();
        assertTrue(texts.contains("Marta Lind"));
        assertFalse(texts.contains("Jonas Weber"));
        assertEquals(0, this.<RecyclerView>view(chatHome, R.id.dialogs_list).getAdapter().getItemCount());

        // The contact list is the fragment tagged AVAILABLE, and its root view is the
        // RecyclerView.
        RecyclerView contacts = (RecyclerView) chatHome.getSupportFragmentManager().findFragmentByTag("AVAILABLE").requireView();
        contacts.getChildAt(0).performClick();
        Activity chat = driver.next();
        assertTrue(driver.settle().contains("Marta Lind"));
        send(chat, "Welcome");

        JsonObject room = marta.call("GET", "chat/rooms", null).getAsJsonArray().get(0).getAsJsonObject();
        // The new room's id joins the two users' ids, and its last message is the one just sent.
        assertEquals("u1_u4", room.get("id").getAsString());
        assertEquals("Welcome", room.getAsJsonObject("lastMessage").get("text").getAsString());
    }

    @Test
    public void visibilityDeletionAndOfflineBannerReachTheirResults() throws Exception {
        Peer jonas = new Peer("jonas@example.org", "secret2");
        jonas.call("POST", "chat/rooms/u1_u2/messages", "{\"text\":\"Hello Anna\"}");
        driver.signIn("anna@example.org", "secret1");
        Activity chatHome = openChat(driver.home(1));
        driver.settle();

        View visible = chatHome.findViewById(R.id.visible_switch);
        // Pressed, then clicked, as a tap would do; hiding is confirmed by a text, and the peer
        // then sees no contacts.
        visible.setPressed(true);
        visible.performClick();
        driver.waitUntil(() -> AppDriver.texts(chatHome).contains("You are hidden from other participants"));
        assertEquals(0, jonas.call("GET", "chat/contacts", null).getAsJsonArray().size());

        this.<RecyclerView>view(chatHome, R.id.dialogs_list).getChildAt(0).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem delete = menu.getMenu().findItem(R.id.delete);
        // The long press raises a popup menu, and its delete item is invoked through the listener
        // the shadow exposes.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(delete);
        driver.waitUntil(() -> AppDriver.texts(chatHome).contains("No conversations yet"));
        // The chat service is asked directly, to confirm that no rooms are left.
        assertEquals(0, driver.application.getAppComponent().chatService().getRooms().blockingGet().getData().size());

        // Going offline shows the banner and disables the switch; reconnecting reverses both.
        setConnected(false);
        assertEquals(View.VISIBLE, chatHome.findViewById(R.id.offline_view).getVisibility());
        assertFalse(visible.isEnabled());
        setConnected(true);
        assertEquals(View.GONE, chatHome.findViewById(R.id.offline_view).getVisibility());
        assertTrue(visible.isEnabled());
    }

    @Test
    public void introActivatesChatAfterLogin() throws Exception {
        Activity intro = openChat(driver.home(1));
        assertEquals(ChatIntroActivity.class, intro.getClass());
        assertTrue(driver.settle().contains("Chat with the other participants of the event."));
        assertEquals(3, this.<com.google.android.material.tabs.TabLayout>view(intro, R.id.tab_layout).getTabCount());

        intro.findViewById(R.id.activate_button).performClick();
        driver.settle();
        // Login runs in two steps in the same dialog: the login first, then, after settling, the
        // password.
        DialogFragment login = (DialogFragment) ((FragmentActivity) intro).getSupportFragmentManager().findFragmentByTag("login_dialog");
        this.<EditText>view(login.requireView(), R.id.login_input).setText("marta@example.org");
        login.requireView().findViewById(R.id.submit_button).performClick();
        driver.settle();
        this.<EditText>view(login.requireView(), R.id.password_input).setText("secret4");
        login.requireView().findViewById(R.id.submit_button).performClick();

        assertEquals(ChatHomeActivity.class, driver.next().getClass());
        assertTrue(driver.application.getPreferenceStore().getUserData().isChatActive());
        // Activation also makes the user visible in their chat profile on the backend.
        assertEquals(Boolean.TRUE, new Peer("marta@example.org", "secret4").call("GET", "chat/profile", null)
                .getAsJsonObject().get("visible").getAsBoolean());
    }

    @Test
    public void activationRefusedByTheBackendShowsItsMessage() throws Exception {
        driver.signIn("clara@example.org", "secret3");
        Activity intro = openChat(driver.home(1));
        assertEquals(ChatIntroActivity.class, intro.getClass());

        intro.findViewById(R.id.activate_button).performClick();
        // the progress dialog goes, the error comes
        driver.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        Dialog error = ShadowDialog.getLatestDialog();
        // The refusal text appears in the alert's message view, chat stays inactive and the intro
        // stays open.
        assertEquals("No chat access", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(driver.application.getPreferenceStore().getUserData().isChatActive());
        assertFalse(intro.isFinishing());
    }

    /**
     * Returns the screen the chat tab started: the tests get the intro or the room list depending
     * on the user.
     */
    private Activity openChat(Activity home) throws Exception {
        home.findViewById(R.id.navigation_chat).performClick();
        return driver.next();
    }

    private void send(Activity chat, String text) throws InterruptedException {
        EditText input = view(chat, R.id.message_input);
        input.setText(text);
        chat.findViewById(R.id.send_button).performClick();
        // the field empties once the message is sent
        driver.waitUntil(() -> input.length() == 0 && AppDriver.texts(chat).contains(text));
    }

    private void setConnected(boolean connected) throws InterruptedException {
        // Sets the active network info on the shadow, then broadcasts the change so registered
        // receivers read it; settle lets the views update.
        ConnectivityManager manager = (ConnectivityManager) driver.application.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        driver.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        driver.settle();
    }

    private <V extends View> V view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private <V extends View> V view(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * Another chat user, signed in to the backend in a session of their own.
     */
    private class Peer {
        /**
         * Each peer has its own client and cookie, so its session is kept apart from the app's.
         */
        private final OkHttpClient http = new OkHttpClient();
        private final String base = driver.application.getString(R.string.base_url);
        private String cookie = "";

        Peer(String login, String password) throws Exception {
            // Logging in sets the session cookie that later calls send.
            call("POST", "users/login", "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}");
        }

        JsonElement call(String method, String path, String json) throws Exception {
            // Without json, GET sends no body and other methods send an empty one, since OkHttp
            // needs a body for POST.
            RequestBody body = json == null ? method.equals("GET") ? null : RequestBody.create(new byte[0])
                    : RequestBody.create(json, MediaType.get("application/json"));
            try (Response response = http.newCall(new Request.Builder().url(base + path).header("Cookie", cookie)
                    .method(method, body).build()).execute()) {
                // Keeps only the name=value part before the first semicolon and drops the cookie's
                // attributes.
                if (response.header("Set-Cookie") != null) cookie = response.header("Set-Cookie").split(";")[0];
                // A failing status fails the test, with the path and the code in the message.
                assertTrue(path + ": " + response.code(), response.isSuccessful());
                // Returns the data member of the JSON object the backend answers with.
                return JsonParser.parseString(response.body().string()).getAsJsonObject().get("data");
            }
        }
    }
}
