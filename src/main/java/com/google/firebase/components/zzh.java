package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Event bus that queues every published event until drainPendingEvents runs, then hands each event
 * to the executor its handler subscribed with.
 */
class zzh implements Publisher, Subscriber {
    private final Executor executor;
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType = new HashMap();
    private Queue<Event<?>> pendingEvents = new ArrayDeque();

    zzh(Executor executor) {
        this.executor = executor;
    }

    /**
     * Returns a live view of the type's handler map. Because that map is concurrent, publish can
     * iterate it outside the lock while other threads subscribe or unsubscribe.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map map;
        map = (Map) this.handlersByType.get(event.getType());
        return map == null ? Collections.emptySet() : map.entrySet();
    }

    // Delivers an event to the handler held in the given entry.
    static void handleEvent(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    // Publishes the events queued so far; afterwards events are dispatched directly.
    final void drainPendingEvents() {
        Queue<Event<?>> pendings;
        // The queue is swapped out under the lock and replayed outside it. With the field now
        // null, the replay and every later publish go straight to handlers. A second call finds
        // null and does nothing.
        synchronized (this) {
            if (this.pendingEvents != null) {
                pendings = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                pendings = null;
            }
        }
        if (pendings != null) {
            for (Event<?> event : pendings) {
                publish(event);
            }
        }
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(zzi.zza(entry, event));
        }
    }

    public <T> void subscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        subscribe(cls, this.executor, eventHandler);
    }

    /**
     * Registering the same handler again for a type replaces its executor rather than adding a
     * second entry.
     */
    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);
        if (!this.handlersByType.containsKey(cls)) {
            this.handlersByType.put(cls, new ConcurrentHashMap());
        }
        ((ConcurrentHashMap) this.handlersByType.get(cls)).put(eventHandler, executor);
    }

    public synchronized <T> void unsubscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        if (this.handlersByType.containsKey(cls)) {
            ConcurrentHashMap concurrentHashMap = (ConcurrentHashMap) this.handlersByType.get(cls);
            concurrentHashMap.remove(eventHandler);
            // Drop the type once its last handler leaves, so the map only holds types that have
            // subscribers.
            if (concurrentHashMap.isEmpty()) {
                this.handlersByType.remove(cls);
            }
        }
    }
}
