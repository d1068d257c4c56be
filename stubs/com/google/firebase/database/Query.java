/* Stand-in for Firebase's Query: the children of a path, optionally only those whose child equals a value. */
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final Object equalTo;

    Query(FirebaseDatabase database, String path, String orderBy, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    /** Answers once, on the main thread, with the children that match. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.post(() -> {
            Object value = database.get(path);
            if (orderBy != null && value instanceof Map) {
                TreeMap<String, Object> matching = new TreeMap<>();
                for (Map.Entry<String, Object> child : FirebaseDatabase.asNode(value).entrySet()) {
                    // With no equalTo call the target stays null, so only children lacking the key
                    // match; real Firebase returns every child, ordered by that child's value.
                    if (Objects.equals(FirebaseDatabase.asNode(child.getValue()).get(orderBy), equalTo)) {
                        matching.put(child.getKey(), child.getValue());
                    }
                }
                value = matching;
            }
            listener.onDataChange(new DataSnapshot(new DatabaseReference(database, path), value));
        });
    }
}
