/*
 * Static helpers: one groups material ids by category id with a single query on bd_material, and
 * one tells whether a value counts as empty.
 */
package kd.mpscmm.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 客户指定一致性规则工具类
 */
public class CustomerSpecifiedUtil {

    private CustomerSpecifiedUtil() {
    }

    /**
     * 物料分类 -> 该分类下的物料
     */
    public static Map<Long, Set<Long>> getGroup2MaterialMap(Set<Long> groupIds) {
        Map<Long, Set<Long>> group2Mids = new HashMap<>(groupIds.size());
        // An empty id set returns the empty map without running a query.
        if (groupIds.isEmpty()) {
            return group2Mids;
        }
        QFilter qFilter = new QFilter("group", "in", groupIds);
        // A category with no materials gets no key at all, not an empty set; for example,
        // categories 10 and 20 with materials 1 and 2 both in 10 give {10=[1, 2]}.
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,group", qFilter.toArray())) {
            group2Mids.computeIfAbsent(material.getLong("group"), k -> new HashSet<>(8)).add(material.getLong("id"));
        }
        return group2Mids;
    }

    /**
     * 空值：null、空白文本、空集合
     */
    public static boolean isNullValue(Object value) {
        // Whitespace-only text counts as empty. A value that is neither a String nor a Collection,
        // such as 0 or an empty Map, is empty only when null.
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value == null;
    }
}
