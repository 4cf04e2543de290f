package app.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's event bus: services post from any thread, and subscribers hear each event of their
 * class on the main thread. A screen's bus, made from the app's, hears what any bus posts;
 * its unsubscribeAll ends only the subscriptions made through it.
 */
public class EventBus {
    private final Handler mainHandler;
    // shared by the app's bus and the screens' buses
    private final List<Subscription<?>> subscriptions;

    public EventBus() {
        mainHandler = new Handler(Looper.getMainLooper());
        subscriptions = new ArrayList<>();
    }

    public EventBus(EventBus app) {
        mainHandler = app.mainHandler;
        subscriptions = app.subscriptions;
    }

    public <T> void subscribe(Class<T> type, EventSubscriber<T> subscriber) {
        synchronized (subscriptions) {
            subscriptions.add(new Subscription<>(this, type, subscriber));
        }
    }

    public void unsubscribeAll() {
        synchronized (subscriptions) {
            subscriptions.removeIf(subscription -> subscription.bus == this);
        }
    }

    /**
     * Delivered later on the main thread to the subscribers of that moment.
     */
    public void post(Object event) {
        mainHandler.post(() -> deliver(event));
    }

    private void deliver(Object event) {
        List<Subscription<?>> current;
        synchronized (subscriptions) {
            current = new ArrayList<>(subscriptions);
        }
        for (Subscription<?> subscription : current) {
            subscription.deliver(event);
        }
    }

    private static class Subscription<T> {
        private final EventBus bus;
        private final Class<T> type;
        private final EventSubscriber<T> subscriber;

        Subscription(EventBus bus, Class<T> type, EventSubscriber<T> subscriber) {
            this.bus = bus;
            this.type = type;
            this.subscriber = subscriber;
        }

        void deliver(Object event) {
            if (type.isInstance(event)) subscriber.onEvent(type.cast(event));
        }
    }
}
