/*
 * Stand-in for Firebase Realtime Database's reference, a server that can't be had here: it reads
 * and writes the in-memory tree of FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(mPath);
        childPath.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(mDatabase, childPath);
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** Keys may hold '/', as "department/name". */
    public void updateChildren(Map<String, Object> update) {
        mDatabase.write(mPath, update);
    }

    public void removeValue() {
        mDatabase.write(mPath, Collections.singletonMap("", null));
    }

    public void removeValue(CompletionListener listener) {
        removeValue();
        listener.onComplete(null, this);
    }

    /** The listener hears the current value at once, then every change at or below this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.mListeners.add(new SimpleEntry<>(mPath, listener));
        addListenerForSingleValueEvent(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(mDatabase.valueAt(mPath)));
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.mListeners.remove(new SimpleEntry<>(mPath, listener));
    }
}
