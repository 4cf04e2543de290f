package app.data;

import com.cymevo.models.UserData;

import app.banner.PreferenceStore;

/**
 * The signed-in user as chat and the screens see it, read from the stored user and session.
 */
public class ChatState {
    private final PreferenceStore prefs;

    public ChatState(PreferenceStore prefs) {
        this.prefs = prefs;
    }

    public boolean isLoggedIn() {
        return prefs.getUserId() != null;
    }

    /**
     * Chat can be used once the user is signed in.
     */
    public boolean isActive() {
        return isLoggedIn();
    }

    /**
     * The user has activated chat.
     */
    public boolean isRegistered() {
        return prefs.getUserData().isChatActive();
    }

    /**
     * The chat home can be used: the user may chat and has activated chat.
     */
    public boolean hasChatAccess() {
        return prefs.getUserData().hasChatAccess() && isRegistered();
    }

    public String getUserName() {
        return prefs.getUserData().getName();
    }

    public String getUserImage() {
        return prefs.getUserData().getImageUrl();
    }

    public boolean isRegisteredForEvent(int eventId) {
        UserData user = prefs.getUserData();
        return user.getEventIds() != null && user.getEventIds().contains(eventId);
    }

    /**
     * The session the backend knows the user by.
     */
    public String getToken() {
        return prefs.getCookie();
    }
}
