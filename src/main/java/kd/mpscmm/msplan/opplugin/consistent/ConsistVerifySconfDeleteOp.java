/*
 * Deletes the operation business rule settings that match the deleted records. The save plugin's
 * afterExecuteOperationTransaction still groups the bills and their operations by group number.
 * This override then removes every matching bos_opbizruleset record instead of reconciling its
 * entry rows.
 */
package kd.mpscmm.msplan.opplugin.consistent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除操作插件：同步删除对应的操作业务规则设置
 */
public class ConsistVerifySconfDeleteOp extends ConsistVerifySconfSaveOp {
    /**
     * For each group number, every rule setting whose opbizrule equals that number and whose
     * objecttype is one of its bill ids is deleted, whatever operations it holds.
     */
    @Override
    protected void updateOpBizInfo(Map<String, Map<String, Set<String>>> service2billOps) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bos_opbizruleset");
        for (Map.Entry<String, Map<String, Set<String>>> entry : service2billOps.entrySet()) {
            String serviceNumber = entry.getKey();
            Map<String, Set<String>> billOpMaps = entry.getValue();
            QFilter qFilter = new QFilter("opbizrule", "=", serviceNumber);
            QFilter qFilterBills = new QFilter("objecttype", "in", billOpMaps.keySet());
            // 查询出所有的，然后批量删除
            Set<Long> ids = new HashSet<>(16);
            // Only ids are read, and the DataSet is closed before the delete runs.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "bos_opbizruleset",
                    "id", new QFilter[]{qFilter, qFilterBills}, null)) {
                for (Row row : dataSet) {
                    ids.add(row.getLong("id"));
                }
            }
            DeleteServiceHelper.delete(entityType, ids.toArray(new Long[0]));
        }
    }
}
