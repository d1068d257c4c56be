/*
 * Stand-in for the Firebase Realtime Database (Firebase is not served here): one in-memory tree for
 * the process. Values are stored as Firebase stores them (a model object as a map of its public
 * fields), children are kept in key order, and listeners are called on the main thread after the
 * call that caused them returns.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<DatabaseReference.ChildListener> childListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Push keys sort in the order they were made. */
    synchronized String nextPushKey() {
        return String.format("-%013d%06d", System.currentTimeMillis(), ++pushCount);
    }

    synchronized Object get(String path) {
        Object node = root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized void addChildListener(DatabaseReference.ChildListener listener) {
        childListeners.add(listener);
    }

    /** Writes a value (null removes it) and tells each child listener what changed under it. */
    synchronized void write(String path, Object value) {
        List<Object> before = new ArrayList<>();
        for (DatabaseReference.ChildListener listener : childListeners) {
            before.add(copy(get(listener.path)));
        }
        String[] keys = segments(path);
        List<TreeMap<String, Object>> parents = new ArrayList<>();
        TreeMap<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            parents.add(node);
            Object next = node.get(keys[i]);
            if (!(next instanceof TreeMap)) {
                next = new TreeMap<String, Object>();
                node.put(keys[i], next);
            }
            node = asNode(next);
        }
        Object tree = toTree(value);
        if (tree == null) {
            node.remove(keys[keys.length - 1]);
            // Firebase keeps no empty nodes
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(keys[i]);
                node = parents.get(i);
            }
        } else {
            node.put(keys[keys.length - 1], tree);
        }
        for (int i = 0; i < childListeners.size(); i++) {
            childListeners.get(i).dispatch(before.get(i), get(childListeners.get(i).path));
        }
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> asNode(Object value) {
        return value instanceof TreeMap ? (TreeMap<String, Object>) value : new TreeMap<>();
    }

    static Object copy(Object value) {
        if (!(value instanceof TreeMap)) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>();
        for (Map.Entry<String, Object> entry : asNode(value).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** A value as Firebase stores it: plain values as they are, maps and model objects as children. */
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        TreeMap<String, Object> node = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putChild(node, String.valueOf(entry.getKey()), entry.getValue());
                }
            } else {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        putChild(node, field.getName(), field.get(value));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) {
            node.put(key, tree);
        }
    }

    /** A stored value read back as the given class: a model object gets its public fields set. */
    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object tree, Class<T> type) {
        if (tree == null) {
            return null;
        }
        if (tree instanceof Number && (type == Long.class || type == long.class)) {
            return (T) (Long) ((Number) tree).longValue();
        }
        if (type.isInstance(tree) || type == boolean.class) {
            return (T) tree;
        }
        if (!(tree instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + tree + " to " + type.getName());
        }
        try {
            T object = type.newInstance();
            for (Field field : type.getFields()) {
                Object child = asNode(tree).get(field.getName());
                if (child != null && !Modifier.isStatic(field.getModifiers())) {
                    field.set(object, fromTree(child, field.getType()));
                }
            }
            return object;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " can't be made from a snapshot: " + e);
        }
    }
}
