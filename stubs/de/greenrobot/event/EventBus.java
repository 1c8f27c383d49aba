// Stand-in for the event bus (greenrobot EventBus 2.x), following its 2.x rules:
// subscribers have public onEvent(X) methods, called on the posting thread for events of X and of X's
// subtypes. Unlike 2.4.0 it calls setAccessible, so anonymous subscribers also work on a desktop JVM.
package de.greenrobot.event;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike greenrobot EventBus 2.x, this stub has no sticky events (postSticky, registerSticky), no
 * subscriber priorities and no cancelEventDelivery.
 */
public class EventBus {

    private static final String TAG = "Event";
    private static volatile EventBus defaultInstance;

    private final Map<Class<?>, List<Subscription>> subscriptionsByEventType = new HashMap<>();
    private final Map<Object, List<Subscription>> subscriptionsBySubscriber = new HashMap<>();
    /** Events posted from inside a subscriber wait until the current one is delivered, as in 2.x. */
    private final ThreadLocal<PostingState> postingState = ThreadLocal.withInitial(PostingState::new);

    private static final class PostingState {
        final ArrayDeque<Object> queue = new ArrayDeque<>();
        boolean posting;
    }

    private static final class Subscription {
        final Object subscriber;
        final Method method;
        volatile boolean active = true;

        Subscription(Object subscriber, Method method) {
            this.subscriber = subscriber;
            this.method = method;
        }
    }

    public static EventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new EventBus();
                }
            }
        }
        return defaultInstance;
    }

    public void register(Object subscriber) {
        List<Subscription> subscriptions = new ArrayList<>();
        Set<Class<?>> seen = new HashSet<>();
        for (Class<?> c = subscriber.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")) {
                break;
            }
            for (Method method : c.getDeclaredMethods()) {
                int modifiers = method.getModifiers();
                // Only methods named onEvent are found, so onEventMainThread,
                // onEventBackgroundThread and onEventAsync methods are never called here, whereas
                // 2.x delivers to them on other threads.
                if (method.getName().equals("onEvent") && Modifier.isPublic(modifiers)
                        && !Modifier.isAbstract(modifiers) && !Modifier.isStatic(modifiers)
                        && !method.isBridge() && !method.isSynthetic() && method.getParameterCount() == 1
                        && seen.add(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    subscriptions.add(new Subscription(subscriber, method));
                }
            }
        }
        if (subscriptions.isEmpty()) {
            // 2.x throws EventBusException in this case and on a second registration, while this
            // stub throws a plain RuntimeException.
            throw new RuntimeException("Subscriber " + subscriber.getClass() + " has no public methods called onEvent");
        }
        synchronized (this) {
            if (subscriptionsBySubscriber.containsKey(subscriber)) {
                throw new RuntimeException("Subscriber " + subscriber.getClass() + " already registered");
            }
            subscriptionsBySubscriber.put(subscriber, subscriptions);
            for (Subscription s : subscriptions) {
                subscriptionsByEventType.computeIfAbsent(s.method.getParameterTypes()[0], k -> new ArrayList<>()).add(s);
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        List<Subscription> subscriptions = subscriptionsBySubscriber.remove(subscriber);
        if (subscriptions == null) {
            Log.w(TAG, "Subscriber to unregister was not registered before: " + subscriber.getClass());
            return;
        }
        for (Subscription s : subscriptions) {
            s.active = false;
            subscriptionsByEventType.get(s.method.getParameterTypes()[0]).remove(s);
        }
    }

    public synchronized boolean isRegistered(Object subscriber) {
        return subscriptionsBySubscriber.containsKey(subscriber);
    }

    public synchronized boolean hasSubscriberForEvent(Class<?> eventClass) {
        for (Class<?> type : eventTypes(eventClass)) {
            List<Subscription> subscriptions = subscriptionsByEventType.get(type);
            if (subscriptions != null && !subscriptions.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void post(Object event) {
        PostingState state = postingState.get();
        state.queue.add(event);
        if (state.posting) {
            return;
        }
        state.posting = true;
        try {
            while (!state.queue.isEmpty()) {
                deliver(state.queue.poll());
            }
        } finally {
            state.posting = false;
        }
    }

    private void deliver(Object event) {
        List<Subscription> snapshot = new ArrayList<>();
        synchronized (this) {
            for (Class<?> type : eventTypes(event.getClass())) {
                List<Subscription> subscriptions = subscriptionsByEventType.get(type);
                if (subscriptions != null) {
                    snapshot.addAll(subscriptions);
                }
            }
        }
        if (snapshot.isEmpty()) {
            // By default 2.x also posts a NoSubscriberEvent when no subscriber takes an event,
            // while this stub only logs.
            Log.d(TAG, "No subscribers registered for event " + event.getClass());
        }
        for (Subscription s : snapshot) {
            if (!s.active) {
                continue;
            }
            try {
                s.method.invoke(s.subscriber, event);
            } catch (InvocationTargetException e) {
                // An exception thrown by a subscriber is only logged here, while 2.x by default
                // also posts a SubscriberExceptionEvent.
                Log.e(TAG, "Could not dispatch event: " + event.getClass() + " to subscribing class "
                        + s.subscriber.getClass(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Unexpected exception", e);
            }
        }
    }

    /** The event's class, its superclasses and all their interfaces. */
    private static Set<Class<?>> eventTypes(Class<?> eventClass) {
        Set<Class<?>> types = new LinkedHashSet<>();
        for (Class<?> c = eventClass; c != null; c = c.getSuperclass()) {
            addWithInterfaces(types, c);
        }
        return types;
    }

    private static void addWithInterfaces(Set<Class<?>> types, Class<?> type) {
        if (types.add(type)) {
            for (Class<?> i : type.getInterfaces()) {
                addWithInterfaces(types, i);
            }
        }
    }
}
