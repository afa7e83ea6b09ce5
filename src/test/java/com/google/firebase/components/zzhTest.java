package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class zzhTest {
    static class RecordingExecutor implements Executor {
        final List<Runnable> runs = new ArrayList<>();

        @Override
        public void execute(Runnable command) {
            runs.add(command);
            command.run();
        }
    }

    @Test
    public void pendingEventsWaitThenReachEachSubscriberOnItsExecutor() {
        RecordingExecutor defaultExecutor = new RecordingExecutor();
        RecordingExecutor ownExecutor = new RecordingExecutor();
        final List<String> first = new ArrayList<>();
        final List<String> second = new ArrayList<>();
        zzh bus = new zzh(defaultExecutor);
        bus.subscribe(String.class, new EventHandler<String>() {
            public void handle(Event<String> event) {
                first.add(event.getPayload());
            }
        });
        EventHandler<String> handler = new EventHandler<String>() {
            public void handle(Event<String> event) {
                second.add(event.getPayload());
            }
        };
        bus.subscribe(String.class, ownExecutor, handler);

        bus.publish(new Event<>(String.class, "early"));
        bus.publish(new Event<>(Integer.class, 1));
        assertEquals(0, first.size() + second.size());

        bus.drainPendingEvents();
        bus.unsubscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "late"));

        assertEquals(java.util.Arrays.asList("early", "late"), first);
        assertEquals(java.util.Arrays.asList("early"), second);
        assertEquals(2, defaultExecutor.runs.size());
        assertEquals(1, ownExecutor.runs.size());
    }
}
