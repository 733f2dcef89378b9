// Stand-in for the host platform's API: removes stored rows by ids or by filter.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static void delete(MainEntityType entityType, Object[] pks) {
        DataStore.delete(entityType.getName(), new QFilter("id", "in", pks).toArray());
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
