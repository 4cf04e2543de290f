/*
 * Receives each event of its subscribed class from EventBus, on the main thread.
 */
package app.events;

public abstract class EventSubscriber<T> {

    public abstract void onEvent(T event);
}
