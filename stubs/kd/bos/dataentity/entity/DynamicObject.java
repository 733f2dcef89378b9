// Stand-in for the host platform's API: a row of an entity, its properties held by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * Any key can be set and read here, and an unset one gives null, zero, false or a new empty
 * collection; the platform's DynamicObject holds only the properties that its type defines and
 * throws on any other name.
 */
public class DynamicObject extends DataEntityBase {

    private final String entity;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    /** The properties that the row holds, in the order they were set. */
    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = values.get(key);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    public Date getDate(String key) {
        Object value = values.get(key);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** A plain id stands for a reference that carries only that id. */
    public DynamicObject getDynamicObject(String key) {
        Object value = values.get(key);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject reference = new DynamicObject(null);
        reference.set("id", value);
        return reference;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key, DynamicObjectCollection::new);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * The type made here carries only the entity's name; the platform's type also describes the
     * entity's properties.
     */
    public MainEntityType getDataEntityType() {
        return new MainEntityType(entity);
    }

    public MainEntityType getDynamicObjectType() {
        return getDataEntityType();
    }

    /** A deep copy: entry rows and references are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entity);
        values.forEach((key, value) -> copy.set(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getEntity());
            rows.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).copy() : value;
    }
}
