/*
 * Shows loading, calls the chat activation endpoint and then fetches the user again, saving the
 * fresh user data to PreferenceStore before opening the chat home screen. Both backend calls run
 * on the io scheduler and the view is updated on the main thread.
 */
package chatintro;

import com.cymevo.retrofit.apiServices.ChatService;
import com.cymevo.retrofit.apiServices.UserService;

import app.banner.PreferenceStore;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Activates chat for the signed-in user, then keeps the user as the backend now knows them.
 */
public class ChatIntroPresenter {
    private final ChatIntroView view;
    private final ChatService chatService;
    private final UserService userService;
    private final PreferenceStore prefs;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public ChatIntroPresenter(ChatIntroView view, ChatService chatService, UserService userService, PreferenceStore prefs) {
        this.view = view;
        this.chatService = chatService;
        this.userService = userService;
        this.prefs = prefs;
    }

    public void activate() {
        view.showLoading(true);
        // The activation result is ignored and only its success matters: a failure skips getUser
        // and goes straight to the error branch.
        disposables.add(chatService.activate()
                .flatMap(profile -> userService.getUser())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    prefs.setUserData(user.getData());
                    view.showLoading(false);
                    view.openChatHome();
                }, e -> {
                    // Loading is hidden on both paths, before the screen navigates on success or
                    // shows the error on failure.
                    view.showLoading(false);
                    view.onError(e);
                }));
    }
}
