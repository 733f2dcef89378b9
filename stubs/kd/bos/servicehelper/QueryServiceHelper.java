// Stand-in for the host platform's API: flat queries over the stored rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * algoKey and orderBys are ignored, so rows come in stored order; the platform sorts them by
     * orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<Row> rows = new ArrayList<>();
        select(entityName, selectFields, filters).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        for (Map<String, Object> values : select(entityName, selectFields, filters)) {
            values.forEach(rows.addNew()::set);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }

    /**
     * Each field is "path" or "path alias"; a row gives one result per row of the entry collection
     * that a field goes into, and references give their ids.
     */
    private static List<Map<String, Object>> select(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+");
            fields.add(new String[]{pathAndAlias[0], pathAndAlias[pathAndAlias.length - 1]});
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (DynamicObject row : DataStore.find(entityName, filters)) {
            String entry = null;
            for (String[] field : fields) {
                String head = field[0].split("\\.")[0];
                if (row.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            // Filters are checked per bill here, so every entry row of a matching bill is
            // returned; the platform filters the joined rows and gives only the entry rows that
            // satisfy the filters.
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : row.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String[] field : fields) {
                    boolean inEntry = entry != null && field[0].startsWith(entry + ".");
                    values.put(field[1], read(inEntry ? entryRow : row,
                            inEntry ? field[0].substring(entry.length() + 1) : field[0]));
                }
                results.add(values);
            }
        }
        return results;
    }

    private static Object read(DynamicObject row, String path) {
        String[] names = path.split("\\.");
        DynamicObject current = row;
        for (int i = 0; i < names.length - 1 && current != null; i++) {
            current = current.getDynamicObject(names[i]);
        }
        Object value = current == null ? null : current.get(names[names.length - 1]);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
