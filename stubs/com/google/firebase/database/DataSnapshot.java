/*
 * Stand-in for the Firebase Realtime Database client: an immutable copy of a node's value.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A node with children is returned as a map of its children's values. */
    public Object getValue() {
        // Children keyed "0", "1", "2" stay a map here, where the real client returns them as a
        // List.
        return plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        Object plain = plain(value);
        // Only casts: asking for any type other than the stored one throws here, where the real
        // client would build a custom class from the node's properties.
        if (plain == null || valueType.isInstance(plain)) return valueType.cast(plain);
        throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName()
                + " to " + valueType.getName());
    }

    public DataSnapshot child(String path) {
        List<String> keys = FirebaseDatabase.split(path);
        Object node = value;
        for (String k : keys) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        }
        return new DataSnapshot(keys.isEmpty() ? key : keys.get(keys.size() - 1), node);
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // Keys sort as strings here, so "10" comes before "2"; the real client puts integer keys
        // first, in numeric order.
        if (value instanceof TreeMap) {
            for (Map.Entry<?, ?> e : ((TreeMap<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    private static Object plain(Object node) {
        if (node instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), plain(e.getValue()));
            return map;
        }
        return node;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
