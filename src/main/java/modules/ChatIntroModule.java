/*
 * Dagger module that gives each ChatIntroPresenter the chat intro activity as its view. It also
 * passes the chat and user services and the preference store, all resolved by the component.
 */
package modules;

import com.cymevo.retrofit.apiServices.ChatService;
import com.cymevo.retrofit.apiServices.UserService;
import com.cymevo.ui.activities.chatIntroActivity.ChatIntroActivity;

import app.banner.PreferenceStore;
import chatintro.ChatIntroPresenter;
import dagger.Module;
import dagger.Provides;

@Module
public class ChatIntroModule {
    private final ChatIntroActivity activity;

    public ChatIntroModule(ChatIntroActivity activity) {
        this.activity = activity;
    }

    /**
     * The argument order here must match the presenter constructor; no scope is declared.
     */
    @Provides
    public ChatIntroPresenter providePresenter(ChatService chatService, UserService userService, PreferenceStore prefs) {
        return new ChatIntroPresenter(activity, chatService, userService, prefs);
    }
}
