/*
 * Stand-in for Firebase Realtime Database's snapshot, a server that can't be had here: an
 * unchanging view of one node of the in-memory tree.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class DataSnapshot {
    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.valueAt(mValue, FirebaseDatabase.split(path)));
    }

    public boolean exists() {
        return mValue != null;
    }

    /** The value where it is of that type, else null. */
    public <T> T getValue(Class<T> type) {
        return type.isInstance(mValue) ? type.cast(mValue) : null;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        if (!(mValue instanceof Map)) {
            return List.of();
        }
        return new TreeMap<Object, Object>((Map<?, ?>) mValue).values().stream().map(DataSnapshot::new).collect(Collectors.toList());
    }
}
