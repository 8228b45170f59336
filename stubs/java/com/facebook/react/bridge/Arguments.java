// Stand-in for React Native: react-android's bridge is JNI over Android-only .so libraries, which
// the JVM that hosts the app here cannot load; this runs no JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** Factory of the maps passed between Java and JS. */
public final class Arguments {
    private Arguments() {
    }

    /** An empty map that keeps insertion order. */
    public static WritableMap createMap() {
        // This is a plain Java map that needs no native library, whereas React Native's createMap
        // returns a native-backed WritableNativeMap.
        return new ArgumentsMap();
    }

    private static final class ArgumentsMap implements WritableMap {
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        private Object value(String name) {
            if (!values.containsKey(name)) {
                throw new NoSuchElementException("No key " + name + " in map");
            }
            return values.get(name);
        }

        @Override
        public ReadableMapKeySetIterator keySetIterator() {
            Iterator<String> keys = new ArrayList<>(values.keySet()).iterator();
            return new ReadableMapKeySetIterator() {
                @Override
                public boolean hasNextKey() {
                    return keys.hasNext();
                }

                @Override
                public String nextKey() {
                    return keys.next();
                }
            };
        }

        @Override
        public ReadableType getType(String name) {
            Object v = value(name);
            if (v == null) return ReadableType.Null;
            if (v instanceof Boolean) return ReadableType.Boolean;
            if (v instanceof Number) return ReadableType.Number;
            if (v instanceof String) return ReadableType.String;
            if (v instanceof ReadableMap) return ReadableType.Map;
            return ReadableType.Array;
        }

        @Override
        public boolean getBoolean(String name) {
            return (Boolean) value(name);
        }

        @Override
        public double getDouble(String name) {
            return ((Number) value(name)).doubleValue();
        }

        @Override
        public String getString(String name) {
            return (String) value(name);
        }

        @Override
        public ReadableMap getMap(String name) {
            return (ReadableMap) value(name);
        }

        @Override
        public ReadableArray getArray(String name) {
            return (ReadableArray) value(name);
        }

        @Override
        public HashMap<String, Object> toHashMap() {
            HashMap<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                // Nested maps become HashMaps, but arrays stay ReadableArray objects, whereas
                // React Native's toHashMap turns them into ArrayLists.
                copy.put(e.getKey(), v instanceof ReadableMap ? ((ReadableMap) v).toHashMap() : v);
            }
            return copy;
        }

        @Override
        public void putNull(String key) {
            values.put(key, null);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            values.put(key, value);
        }

        @Override
        public void putDouble(String key, double value) {
            values.put(key, value);
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void putMap(String key, ReadableMap value) {
            values.put(key, value);
        }

        @Override
        public void putArray(String key, ReadableArray value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
