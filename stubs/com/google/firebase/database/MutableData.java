// Working replacement for the Firebase Realtime Database client's MutableData: a location's data inside a transaction.
package com.google.firebase.database;

public class MutableData {
    private final String key;
    Object value;

    MutableData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return new DataSnapshot(key, value).getValue(type);
    }

    public void setValue(Object value) {
        this.value = DatabaseReference.toTree(value);
    }
}
