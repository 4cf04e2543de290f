/*
 * Dagger module built around a chat home activity, which it passes as the view of each
 * ChatHomePresenter it provides. The chat service and the chat user DAO are resolved by the
 * component.
 */
package modules;

import com.cymevo.retrofit.apiServices.ChatService;
import com.cymevo.roomDatabase.dao.ChatUserDao;
import com.cymevo.ui.activities.chatHomeActivity.ChatHomeActivity;

import chathome.ChatHomePresenter;
import dagger.Module;
import dagger.Provides;

@Module
public class ChatHomeModule {
    private final ChatHomeActivity activity;

    public ChatHomeModule(ChatHomeActivity activity) {
        this.activity = activity;
    }

    /**
     * No scope is declared, so every injection creates a fresh presenter.
     */
    @Provides
    public ChatHomePresenter providePresenter(ChatService chatService, ChatUserDao chatUserDao) {
        return new ChatHomePresenter(activity, chatService, chatUserDao);
    }
}
