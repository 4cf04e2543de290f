package a3;

/**
 * The screen that handles the actions of the views it hosts.
 */
public interface Presenter {
}
