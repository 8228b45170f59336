// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the device event emitter: the channel on which JS would receive native events. */
public final class DeviceEventManagerModule {
    /**
     * React Native's class is a native module built from a ReactApplicationContext; this one
     * cannot be instantiated and only holds the nested types.
     */
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    /** The emitter a ReactContext hands out. It keeps every emitted event, in order. */
    public static final class RecordingEventEmitter implements RCTDeviceEventEmitter {
        private final List<Event> events = new CopyOnWriteArrayList<>();

        @Override
        public void emit(String eventName, Object data) {
            events.add(new Event(eventName, data));
        }

        /** A copy of the events emitted so far, oldest first. */
        public List<Event> getEmittedEvents() {
            return new ArrayList<>(events);
        }
    }

    /** One emitted event: its name and its payload as given. */
    public static final class Event {
        public final String name;
        public final Object data;

        public Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + ": " + data;
        }
    }
}
