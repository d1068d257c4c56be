/* Stand-in for Firebase's DatabaseReference: a path in the in-memory tree of FirebaseDatabase. */
package com.google.firebase.database;

import java.util.TreeMap;
import java.util.TreeSet;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    /**
     * No key is checked here, unlike Firebase, which throws for path strings containing '.', '#',
     * '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /**
     * This and removeValue return nothing, unlike Firebase, where both return a Task<Void> that
     * completes once the write is stored.
     */
    public void setValue(Object value) {
        database.write(path, value);
    }

    public void removeValue() {
        database.write(path, null);
    }

    /**
     * onChildAdded for each child already there and each new one, onChildChanged with the whole
     * child when anything under it changes, onChildRemoved when it goes.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        ChildListener childListener = new ChildListener(path, listener);
        database.addChildListener(childListener);
        childListener.dispatch(null, database.get(path));
        return listener;
    }

    final class ChildListener {
        final String path;
        private final ChildEventListener listener;

        ChildListener(String path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }

        void dispatch(Object before, Object after) {
            TreeMap<String, Object> old = FirebaseDatabase.asNode(before);
            TreeMap<String, Object> now = FirebaseDatabase.asNode(after);
            TreeSet<String> keys = new TreeSet<>(old.keySet());
            keys.addAll(now.keySet());
            for (String key : keys) {
                // a snapshot keeps the value it had when the change was made
                DataSnapshot added = new DataSnapshot(new DatabaseReference(database, path).child(key), FirebaseDatabase.copy(now.get(key)));
                String previous = now.lowerKey(key);
                if (!old.containsKey(key)) {
                    database.post(() -> listener.onChildAdded(added, previous));
                } else if (!now.containsKey(key)) {
                    DataSnapshot removed = new DataSnapshot(added.getRef(), old.get(key));
                    database.post(() -> listener.onChildRemoved(removed));
                } else if (!old.get(key).equals(now.get(key))) {
                    database.post(() -> listener.onChildChanged(added, previous));
                }
            }
        }
    }
}
