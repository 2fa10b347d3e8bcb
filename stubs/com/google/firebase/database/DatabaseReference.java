// Stand-in for Firebase Realtime Database's DatabaseReference: one location of the in-process
// database, to write its value and to listen to it.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** Stores a String, Boolean or number (whole numbers as Long); null removes the value. */
    public void setValue(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        } else if (value instanceof Float) {
            value = ((Float) value).doubleValue();
        } else if (value != null && !(value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double)) {
            throw new IllegalArgumentException("Unsupported value type " + value.getClass().getName());
        }
        database.write(path, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
