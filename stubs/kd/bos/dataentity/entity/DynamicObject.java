// Plain stand-in for the platform's DynamicObject: a data row whose properties are kept in a map.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * A dotted name such as "bizscene.number" walks through the nested DynamicObjects.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return properties.get(name);
        }
        DynamicObject nested = getDynamicObject(name.substring(0, dot));
        return nested == null ? null : nested.get(name.substring(dot + 1));
    }

    public DynamicObject set(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * A copy of the row's own properties; nested rows are shared.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject();
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
