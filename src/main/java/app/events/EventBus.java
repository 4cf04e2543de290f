package app.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one event bus: services post from any thread, and subscribers hear each event of
 * their class on the main thread.
 */
public class EventBus {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Subscription<?>> subscriptions = new ArrayList<>();

    public synchronized <T> void subscribe(Class<T> type, EventSubscriber<T> subscriber) {
        subscriptions.add(new Subscription<>(type, subscriber));
    }

    public synchronized void unsubscribeAll() {
        subscriptions.clear();
    }

    /**
     * Delivered later on the main thread to the subscribers of that moment.
     */
    public void post(Object event) {
        mainHandler.post(() -> deliver(event));
    }

    private void deliver(Object event) {
        List<Subscription<?>> current;
        synchronized (this) {
            current = new ArrayList<>(subscriptions);
        }
        for (Subscription<?> subscription : current) {
            subscription.deliver(event);
        }
    }

    private static class Subscription<T> {
        private final Class<T> type;
        private final EventSubscriber<T> subscriber;

        Subscription(Class<T> type, EventSubscriber<T> subscriber) {
            this.type = type;
            this.subscriber = subscriber;
        }

        void deliver(Object event) {
            if (type.isInstance(event)) subscriber.onEvent(type.cast(event));
        }
    }
}
