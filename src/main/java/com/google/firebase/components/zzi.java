package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/**
 * The Runnable that zzh.publish hands to a subscriber's executor: it delivers one event to the
 * handler held in one map entry.
 */
final class zzi implements Runnable {
    private final Map.Entry entry;
    private final Event event;

    private zzi(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    static Runnable zza(Map.Entry entry, Event event) {
        return new zzi(entry, event);
    }

    @Override
    public final void run() {
        zzh.handleEvent(this.entry, this.event);
    }
}
