// Working replacement for the Firebase Realtime Database client's DatabaseReference: a location in the in-memory tree.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, FirebaseDatabase.append(this.path, path));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        db.write(path, toTree(value));
        if (listener != null) {
            FirebaseDatabase.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
        }
    }

    /** Runs the handler on the stored data and writes its result, with no other write in between. */
    public void runTransaction(final Transaction.Handler handler) {
        final Transaction.Result result;
        final DataSnapshot snapshot;
        synchronized (db.lock) {
            // Firebase may run doTransaction several times and lets it abort, but here it runs
            // once while holding the tree lock, and onComplete always reports committed with no
            // error.
            result = handler.doTransaction(new MutableData(getKey(), db.read(path)));
            db.write(path, result.data.value);
            snapshot = new DataSnapshot(getKey(), db.read(path));
        }
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, true, snapshot);
            }
        });
    }

    /** Maps, strings, booleans and numbers (whole ones as Long) as they are; beans by their getters; null drops. */
    static Object toTree(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            return n.doubleValue() == n.longValue() ? (Object) n.longValue() : (Object) n.doubleValue();
        }
        TreeMap<String, Object> map = new TreeMap<>(FirebaseDatabase.KEYS);
        if (v instanceof Map) {
            // ServerValue.TIMESTAMP becomes this device's clock at conversion time, not the
            // server's time as in Firebase.
            if ("timestamp".equals(((Map<?, ?>) v).get(".sv"))) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object child = toTree(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
        } else {
            try {
                // Only public no-argument getters are read, whereas Firebase's own mapper also
                // reads public fields and honors its annotations.
                for (Method m : v.getClass().getMethods()) {
                    String name = m.getName();
                    int skip = name.startsWith("get") ? 3 : name.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
                    if (skip == 0 || name.length() == skip || m.getParameterTypes().length != 0
                            || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                        continue;
                    }
                    Object child = toTree(m.invoke(v));
                    if (child != null) {
                        map.put(Character.toLowerCase(name.charAt(skip)) + name.substring(skip + 1), child);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Can't store " + v.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }
}
