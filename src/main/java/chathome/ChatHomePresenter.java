/*
 * Loads the user's chat profile and rooms, toggles visibility and deletes rooms, running each
 * backend call on the io scheduler and answering ChatHomeView on the main thread. Profiles from
 * loading or from a visibility change are written to ChatUserDao before the view sees them. All
 * subscriptions share one CompositeDisposable: pause clears it and leaves it usable, while detach
 * disposes it and drops the view, so no call should follow detach.
 */
package chathome;

import com.cymevo.retrofit.apiServices.ChatService;
import com.cymevo.roomDatabase.dao.ChatUserDao;
import com.cymevo.roomDatabase.models.ChatUser;

import java.util.Collections;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The user's chat profile and rooms from the backend; the profile is also kept locally.
 */
public class ChatHomePresenter {
    private ChatHomeView view;
    private final ChatService chatService;
    private final ChatUserDao chatUserDao;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public ChatHomePresenter(ChatHomeView view, ChatService chatService, ChatUserDao chatUserDao) {
        this.view = view;
        this.chatService = chatService;
        this.chatUserDao = chatUserDao;
    }

    public void loadProfile() {
        // The map also runs on the io thread because subscribeOn moves the whole upstream chain,
        // so the database write stays off the main thread; if it throws, onError gets the error
        // instead of onProfileLoaded.
        disposables.add(chatService.getProfile()
                .map(wrapper -> store(wrapper.getData()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> view.onProfileLoaded(user), e -> view.onError(e)));
    }

    public void loadRooms() {
        disposables.add(chatService.getRooms()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rooms -> view.onRoomsLoaded(rooms.getData()), e -> view.onError(e)));
    }

    public void setVisible(boolean visible) {
        // showVisible gets the visibility from the profile the backend returns, not the value that
        // was requested.
        disposables.add(chatService.setVisible(visible)
                .map(wrapper -> store(wrapper.getData()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> view.showVisible(user.getVisible()), e -> view.onError(e)));
    }

    public void deleteRoom(String roomId) {
        // After a successful delete the room list is fetched again, so the view refreshes through
        // onRoomsLoaded rather than removing the room itself.
        disposables.add(chatService.deleteRoom(roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadRooms, e -> view.onError(e)));
    }

    /**
     * Requests still running when the screen leaves are dropped.
     */
    public void pause() {
        disposables.clear();
    }

    public void detach() {
        disposables.dispose();
        view = null;
    }

    private ChatUser store(ChatUser user) {
        chatUserDao.insertAll(Collections.singletonList(user));
        return user;
    }
}
