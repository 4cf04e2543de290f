package rooms;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.dao.ChatUserDao;

import app.banner.PreferenceStore;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * The chat rooms of the signed-in user.
 */
public class RoomIdResolver {
    private final PreferenceStore prefs;
    private final ChatUserDao chatUserDao;

    public RoomIdResolver(PreferenceStore prefs, ChatUserDao chatUserDao) {
        this.prefs = prefs;
        this.chatUserDao = chatUserDao;
    }

    /**
     * The one-to-one room with a user: "u<smaller id>_u<larger id>".
     */
    public String getRoomId(int userId) {
        int own = prefs.getUserId() == null ? 0 : prefs.getUserId();
        return "u" + Math.min(own, userId) + "_u" + Math.max(own, userId);
    }

    /**
     * Forgets the chat users stored for the signed-in user.
     */
    public void clearAll() {
        Completable.fromAction(chatUserDao::clear)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, MyApplication::logException);
    }
}
