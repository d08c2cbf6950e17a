// Stand-in for Firebase Realtime Database's MutableData (not served here): whole numbers are kept as Long.
package com.google.firebase.database;

public class MutableData {

    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }

    public void setValue(Object value) {
        if (value instanceof Integer) {
            value = ((Integer) value).longValue();
        }
        this.value = value;
    }
}
