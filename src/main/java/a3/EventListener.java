package a3;

/**
 * The screen that hears the events of the views it hosts.
 */
public interface EventListener {
}
