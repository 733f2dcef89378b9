// Stand-in for the host platform's API: organisation relations, read from the stored bos_org_relation rows.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The organisations that the param's org hands the param's view to, as {"data": [{"orgId", "isDefault"}]}. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        QFilter filter = new QFilter("fromorg", "=", param.getOrgId()).and(new QFilter("viewtype", "=", param.getToViewType()));
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject relation : DataStore.find("bos_org_relation", filter.toArray())) {
            Map<String, Object> org = new HashMap<>(2);
            org.put("orgId", relation.getDynamicObject("toorg").getPkValue());
            org.put("isDefault", relation.getBoolean("isdefault"));
            data.add(org);
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("data", data);
        return result;
    }
}
