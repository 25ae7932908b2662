// Working replacement for the Firebase Realtime Database client's Query: ordered, limited reads of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private String orderBy;
    private int limit = -1;
    private boolean hasEnd;
    private Object endValue;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.limit = limit;
        q.hasEnd = hasEnd;
        q.endValue = endValue;
        return q;
    }

    public Query orderByChild(String key) {
        Query q = copy();
        q.orderBy = key;
        return q;
    }

    /**
     * Any n is accepted and a negative one means no limit, whereas Firebase rejects a limit that
     * is not positive.
     */
    public Query limitToLast(int n) {
        Query q = copy();
        q.limit = n;
        return q;
    }

    /** Keeps the children whose ordered value is at most {@code value}. */
    public Query endAt(double value) {
        Query q = copy();
        q.hasEnd = true;
        q.endValue = value;
        return q;
    }

    public void keepSynced(boolean keep) {
        // The whole tree lives in this process, so every location is always in sync.
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        synchronized (db.lock) {
            deliver(listener);
        }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    /**
     * Only onDataChange is ever called: with no server or rules here, onCancelled, which Firebase
     * calls when a read is denied, never fires.
     */
    void deliver(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1),
                evaluate(db.read(path)));
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private Object evaluate(Object value) {
        if (!(value instanceof Map) || (orderBy == null && limit < 0 && !hasEnd)) return value;
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = compareValues(orderedValue(a), orderedValue(b));
                return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
            }
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) {
            if (!hasEnd || compareValues(orderedValue(e), endValue) <= 0) kept.add(e);
        }
        int first = limit >= 0 ? Math.max(0, kept.size() - limit) : 0;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept.subList(first, kept.size())) {
            out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    private Object orderedValue(Map.Entry<String, Object> e) {
        // The key is looked up only as a direct child, whereas Firebase's orderByChild also takes
        // a nested path such as a/b.
        return orderBy == null ? null : e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(orderBy) : null;
    }

    /** Firebase order: missing, false, true, numbers, strings, then objects; ties go by key. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
