package app.contract;

/**
 * The screen that hosts scrolling content and tapped links.
 */
public interface HostActivity extends ContextProvider {

    /**
     * Enables the app bar while the content is scrolled away from its top.
     */
    void setContentEnabled(boolean enabled);

    void openUrl(String url);
}
