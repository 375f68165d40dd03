/*
 * Stand-in for the Firebase Realtime Database client, which no package registry here serves.
 * The database lives in memory, one tree per process: values are String, Long, Double, Boolean or
 * nested maps; listeners fire on the main thread after the call that caused them, as the real
 * client does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> listeners = new ArrayList<>();
    private long lastPushTime;
    private int pushCounter;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        if (path != null) {
            for (String key : path.split("/")) {
                if (!key.isEmpty()) keys.add(key);
            }
        }
        return keys;
    }

    /** Keys that sort in creation order, like the real push ids. */
    synchronized String nextPushKey() {
        // These keys are a dash and digits, where real push ids are 20 characters from a 64-symbol
        // alphabet with a random part.
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            pushCounter++;
        } else {
            lastPushTime = now;
            pushCounter = 0;
        }
        return String.format("-%013d%06d", lastPushTime, pushCounter);
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    synchronized void write(List<String> path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Registration r : listeners) before.add(read(r.path));

        Object converted = convert(value);
        if (path.isEmpty()) {
            // A plain value written at the root empties the whole tree here; the real database
            // would store that value.
            root = converted instanceof TreeMap ? castTree(converted) : new TreeMap<>();
        } else {
            TreeMap<String, Object> parent = root;
            List<TreeMap<String, Object>> chain = new ArrayList<>();
            for (String key : path.subList(0, path.size() - 1)) {
                chain.add(parent);
                Object child = parent.get(key);
                if (!(child instanceof TreeMap)) {
                    child = new TreeMap<String, Object>();
                    parent.put(key, child);
                }
                parent = castTree(child);
            }
            chain.add(parent);
            String last = path.get(path.size() - 1);
            if (converted == null) parent.remove(last); else parent.put(last, converted);
            // Nodes left without children stop existing, as in the real database.
            for (int i = chain.size() - 1; i > 0; i--) {
                if (chain.get(i).isEmpty()) chain.get(i - 1).remove(path.get(i - 1));
            }
        }

        List<Registration> current = new ArrayList<>(listeners);
        for (int i = 0; i < current.size(); i++) {
            Registration r = current.get(i);
            if (!Objects.equals(before.get(i), read(r.path))) deliver(r);
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean single) {
        Registration r = new Registration(path, listener, single);
        if (!single) listeners.add(r);
        deliver(r);
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        listeners.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    private void deliver(Registration r) {
        DataSnapshot snapshot = new DataSnapshot(r.path.isEmpty() ? null : r.path.get(r.path.size() - 1), read(r.path));
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean active;
            synchronized (this) {
                active = r.single || listeners.contains(r);
            }
            if (active) r.listener.onDataChange(snapshot);
        });
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> castTree(Object node) {
        return (TreeMap<String, Object>) node;
    }

    /** Turns a value handed to setValue into the tree's own form; an empty map is no value. */
    private static Object convert(Object value) {
        if (value == null) return null;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof String || value instanceof Long || value instanceof Double || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> tree = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(e.getValue());
                // Non-string keys are turned into strings here; the real client rejects them.
                if (child != null) tree.put(String.valueOf(e.getKey()), child);
            }
            return tree.isEmpty() ? null : tree;
        }
        if (value instanceof List) {
            TreeMap<String, Object> tree = new TreeMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = convert(list.get(i));
                if (child != null) tree.put(String.valueOf(i), child);
            }
            return tree.isEmpty() ? null : tree;
        }
        // Custom objects and enums throw here; the real client stores a bean's properties and an
        // enum's name.
        throw new DatabaseException("Values of type " + value.getClass().getName() + " can't be stored");
    }

    private static Object copy(Object node) {
        if (node instanceof TreeMap) {
            TreeMap<String, Object> tree = new TreeMap<>();
            for (Map.Entry<String, Object> e : castTree(node).entrySet()) tree.put(e.getKey(), copy(e.getValue()));
            return tree;
        }
        return node;
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean single;

        Registration(List<String> path, ValueEventListener listener, boolean single) {
            this.path = new ArrayList<>(path);
            this.listener = listener;
            this.single = single;
        }
    }
}
