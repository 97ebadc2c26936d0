// Plain stand-in for the platform's QFilter: one condition on a property, "=" or "in".
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * A DynamicObject compares by its id, and values by their text, so 1010L matches "1010".
     */
    public boolean test(DynamicObject row) {
        String actual = text(row.get(property));
        if (QCP.in.equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().anyMatch(item -> text(item).equals(actual));
        }
        return text(value).equals(actual);
    }

    private static String text(Object value) {
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
    }
}
