// Working replacement for the Firebase Realtime Database client: one in-memory JSON tree per process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Keys that read as 32-bit integers first, by number; then the rest as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    final Object lock = new Object();
    /** Maps in the tree are never changed once built: a write copies the maps along its path. */
    private Object root;
    private final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) return null;
        long v = Long.parseLong(key);
        return v == (int) v ? (int) v : null;
    }

    Object read(List<String> path) {
        synchronized (lock) {
            return read(root, path);
        }
    }

    private static Object read(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> old = (Map<String, Object>) node;
            map.putAll(old);
        }
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Stores a converted value and fires the listeners at or under the path, or above it when their data changed. */
    void write(List<String> path, Object value) {
        synchronized (lock) {
            Object old = root;
            root = with(root, path, 0, value);
            for (Map.Entry<ValueEventListener, Query> e : listeners.entrySet()) {
                List<String> at = e.getValue().path;
                boolean under = path.size() >= at.size() && path.subList(0, at.size()).equals(at);
                if (under || !Objects.equals(read(old, at), read(root, at))) {
                    e.getValue().deliver(e.getKey());
                }
            }
        }
    }

    void listen(Query query, ValueEventListener listener) {
        synchronized (lock) {
            // Listeners are keyed by the listener alone, so adding one listener to a second query
            // moves it there, and unlisten drops it whatever query it was added on, whereas
            // Firebase tracks each query and listener pair.
            listeners.put(listener, query);
            query.deliver(listener);
        }
    }

    void unlisten(ValueEventListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static List<String> append(List<String> path, String more) {
        List<String> out = new ArrayList<>(path);
        // The path is split on slashes, empty segments are dropped, and the keys are never
        // checked, whereas Firebase throws a DatabaseException for a path with characters such as
        // '.', '#', '$', '[' or ']'.
        for (String key : Arrays.asList(more.split("/"))) {
            if (!key.isEmpty()) out.add(key);
        }
        return out;
    }
}
