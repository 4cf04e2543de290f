package chatintro;

/**
 * Screen callbacks that ChatIntroPresenter drives while activating chat, all on the main thread.
 */
public interface ChatIntroView {

    void showLoading(boolean show);

    void openChatHome();

    void onError(Throwable throwable);
}
