// Working replacement for the Firebase Realtime Database client's DataSnapshot: a copy of a location's data.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return convert(value, Object.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    /**
     * Children come in the iteration order of the stored map, not in the key order the real client
     * gives them.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    /** Plain maps and values, numbers as asked (Long by default), beans by no-arg constructor and setters. */
    private static Object convert(Object v, Type type) {
        Class<?> c = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (v == null) return null;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
        }
        if (v instanceof Map && (c == Object.class || Map.class.isAssignableFrom(c))) {
            Type of = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put((String) e.getKey(), convert(e.getValue(), of));
            }
            return out;
        }
        if (c == Object.class || c.isInstance(v) || c == boolean.class && v instanceof Boolean) return v;
        if (!(v instanceof Map)) {
            throw new RuntimeException("Can't convert " + v.getClass().getName() + " to " + c.getName());
        }
        try {
            Constructor<?> make = c.getDeclaredConstructor();
            make.setAccessible(true);
            Object bean = make.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String key = (String) e.getKey();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                // Only setters are used, whereas the real mapper also fills public fields, and
                // failures throw RuntimeException instead of DatabaseException.
                for (Method m : c.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                        m.invoke(bean, convert(e.getValue(), m.getGenericParameterTypes()[0]));
                        break;
                    }
                }
            }
            return bean;
        } catch (Exception e) {
            throw new RuntimeException("Can't make " + c.getName(), e);
        }
    }
}
