// Stand-in for Firebase Realtime Database: an in-process database shared by every client of the
// process. It stores the values written, answers reads, and raises value events on the main thread,
// as the service does, so that each client sees the others' writes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized void write(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
        List<ValueEventListener> registered = listeners.get(path);
        if (registered != null) {
            for (ValueEventListener listener : registered) {
                raise(path, listener, value);
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        List<ValueEventListener> registered = listeners.get(path);
        if (registered == null) {
            registered = new ArrayList<>();
            listeners.put(path, registered);
        }
        registered.add(listener);
        raise(path, listener, values.get(path));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> registered = listeners.get(path);
        if (registered != null) {
            registered.remove(listener);
        }
    }

    private synchronized boolean isRegistered(String path, ValueEventListener listener) {
        List<ValueEventListener> registered = listeners.get(path);
        return registered != null && registered.contains(listener);
    }

    /** Posts the value to the listener on the main thread, unless it is removed before then. */
    private void raise(final String path, final ValueEventListener listener, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(path, value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isRegistered(path, listener)) {
                    listener.onDataChange(snapshot);
                }
            }
        });
    }
}
