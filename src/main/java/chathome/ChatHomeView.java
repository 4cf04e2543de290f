package chathome;

import com.cymevo.models.ChatRoom;
import com.cymevo.roomDatabase.models.ChatUser;

import java.util.List;

/**
 * Callbacks the chat home screen implements; ChatHomePresenter delivers profile, rooms, visibility
 * and errors to them on the main thread.
 */
public interface ChatHomeView {

    void showSubtitle(String subtitle);

    void onProfileLoaded(ChatUser user);

    void showVisible(Boolean visible);

    void onRoomsLoaded(List<ChatRoom> rooms);

    void onError(Throwable throwable);
}
