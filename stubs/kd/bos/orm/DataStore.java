// Stand-in for the host platform's database: rows per entity name, in memory, behind the service helpers.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();

    private DataStore() {
    }

    /** The stored rows per entity name. */
    public static Map<String, List<DynamicObject>> tables() {
        return TABLES;
    }

    public static void clear() {
        TABLES.clear();
    }

    /** The stored rows that pass every filter; callers copy what they hand out. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : TABLES.getOrDefault(entity, new ArrayList<>())) {
            if (QFilter.matchesAll(filters, row)) {
                found.add(row);
            }
        }
        return found;
    }

    /** Gives an id to each row and entry row without one, and stores a copy in place of the row with that id. */
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            assignIds(row);
            List<DynamicObject> table = TABLES.computeIfAbsent(row.getDataEntityType().getName(), k -> new ArrayList<>());
            int index = 0;
            while (index < table.size() && !QFilter.same(table.get(index).getPkValue(), row.getPkValue())) {
                index++;
            }
            if (index < table.size()) {
                table.set(index, row.copy());
            } else {
                table.add(row.copy());
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> doomed = find(entity, filters);
        TABLES.getOrDefault(entity, new ArrayList<>()).removeAll(doomed);
        return doomed.size();
    }

    private static void assignIds(DynamicObject row) {
        if (row.getPkValue() == null) {
            row.set("id", ORM.create().genLongId(row.getDataEntityType().getName()));
        }
        for (Object value : row.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }
}
