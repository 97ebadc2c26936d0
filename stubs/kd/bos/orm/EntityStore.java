// Plain stand-in for the platform's database: rows by entity number, kept in memory.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Like a database, it keeps copies: a row changed after save or query changes nothing here until it is saved.
 */
public class EntityStore {

    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong ID_SEQUENCE = new AtomicLong(1000000L);

    /**
     * A row without an id gets a new one; a row with a known id replaces the stored one.
     */
    public static synchronized void save(String entityNumber, DynamicObject... rows) {
        List<DynamicObject> table = TABLES.computeIfAbsent(entityNumber, key -> new ArrayList<>());
        for (DynamicObject row : rows) {
            if (row.get("id") == null) {
                row.set("id", ID_SEQUENCE.incrementAndGet());
            }
            table.removeIf(stored -> stored.getLong("id") == row.getLong("id"));
            table.add(row.copy());
        }
    }

    /**
     * The rows for which every filter holds.
     */
    public static synchronized DynamicObject[] query(String entityNumber, QFilter[] filters) {
        return TABLES.getOrDefault(entityNumber, List.of()).stream().filter(matcher(filters))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static synchronized void delete(String entityNumber, QFilter[] filters) {
        TABLES.getOrDefault(entityNumber, new ArrayList<>()).removeIf(matcher(filters));
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Predicate<DynamicObject> matcher(QFilter[] filters) {
        return row -> Arrays.stream(filters).allMatch(filter -> filter.test(row));
    }
}
