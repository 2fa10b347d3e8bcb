// Stand-in for Firebase Realtime Database's DataSnapshot: the value at a location when an event was
// raised. Whole numbers are kept as Long, as the service does, and converted to the class asked for.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (valueType == Integer.class || valueType == int.class) {
                return (T) Integer.valueOf(number.intValue());
            }
            if (valueType == Long.class || valueType == long.class) {
                return (T) Long.valueOf(number.longValue());
            }
            if (valueType == Double.class || valueType == double.class) {
                return (T) Double.valueOf(number.doubleValue());
            }
        }
        if (valueType == boolean.class && value instanceof Boolean) {
            return (T) value;
        }
        if (valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        throw new IllegalArgumentException("Failed to convert a value of type "
                + value.getClass().getName() + " to " + valueType.getName() + " at " + key);
    }
}
