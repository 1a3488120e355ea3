/*
 * Stand-in for Firebase Realtime Database, a server that can't be had here: a working replacement
 * that keeps the tree in memory. Each write makes new maps along its path, so a snapshot never
 * changes, and a listener hears of a write only where its own value changed.
 */
package com.google.firebase.database;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object mRoot;
    final List<SimpleEntry<List<String>, ValueEventListener>> mListeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** A copy of node with value at path; null removes it, and a map left empty goes too. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, Object value) {
        if (path.isEmpty()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = with(copy.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) {
            copy.remove(path.get(0));
        } else {
            copy.put(path.get(0), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    Object valueAt(List<String> path) {
        return valueAt(mRoot, path);
    }

    /** Writes each value at base plus its relative path, then tells the listeners. */
    void write(List<String> base, Map<String, Object> values) {
        Object before = mRoot;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(split(entry.getKey()));
            mRoot = with(mRoot, path, entry.getValue());
        }
        for (SimpleEntry<List<String>, ValueEventListener> listener : new ArrayList<>(mListeners)) {
            Object value = valueAt(listener.getKey());
            // A listener removed by an earlier one in this round hears nothing more.
            if (mListeners.contains(listener) && !Objects.equals(valueAt(before, listener.getKey()), value)) {
                listener.getValue().onDataChange(new DataSnapshot(value));
            }
        }
    }
}
