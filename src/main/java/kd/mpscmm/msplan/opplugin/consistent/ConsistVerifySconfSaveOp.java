/*
 * After the operation transaction, the saved records are gathered into a map of group number to
 * bill object id to a set of operation keys. updateOpBizInfo then brings the bos_opbizruleset
 * records in line with that map. Each existing record for a group and bill gets its entry rows cut
 * and extended to match the set exactly. Bills with no record get a new enabled one. Subclasses
 * can replace updateOpBizInfo, as the delete plugin does, and keep this grouping step.
 */
package kd.mpscmm.msplan.opplugin.consistent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存操作插件：同步更新对应的操作业务规则设置
 */
public class ConsistVerifySconfSaveOp extends AbstractOpBizRuleAction {
    /**
     * Declares the fields read by afterExecuteOperationTransaction so they are loaded on the
     * operation's data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billobject");
        e.getFieldKeys().add("billoperation");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("enable");
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, Map<String, Set<String>>> service2billOps = new HashMap<>(2);
        for (DynamicObject data : dataEntities) {
            DynamicObject billObj = data.getDynamicObject("billobject");
            String ops = data.getString("billoperation");
            DynamicObject group = data.getDynamicObject("group");
            // A record without a group, a bill object or any operations is skipped, so it neither
            // creates nor changes a rule setting.
            if (group == null || billObj == null || StringUtils.isBlank(ops)) {
                continue;
            }
            String serviceNumber = group.getString("number");
            // Records with the same group number share one inner map, so each group costs only one
            // query in updateOpBizInfo.
            Map<String, Set<String>> billOpMaps = service2billOps.computeIfAbsent(serviceNumber, k -> new HashMap<>(2));
            String bill = billObj.getString("id");
            // For example, "save,,submit" gives the set {save, submit}, because blank pieces are
            // dropped.
            String[] opValues = ops.split(",");
            Set<String> opValSet = new HashSet<>(8);
            for (String value : opValues) {
                if (StringUtils.isNotBlank(value)) {
                    opValSet.add(value);
                }
            }
            // A later record with the same group and bill replaces the earlier record's operation
            // set.
            billOpMaps.put(bill, opValSet);
        }
        updateOpBizInfo(service2billOps);
    }

    /**
     * Loads all rule settings for each group number and its bills, edits them in memory, then
     * saves the changed and the new records in two batches.
     */
    protected void updateOpBizInfo(Map<String, Map<String, Set<String>>> service2billOps) {
        for (Map.Entry<String, Map<String, Set<String>>> entry : service2billOps.entrySet()) {
            String serviceNumber = entry.getKey();
            Map<String, Set<String>> billOpMaps = entry.getValue();
            QFilter qFilter = new QFilter("opbizrule", "=", serviceNumber);
            QFilter qFilterBills = new QFilter("objecttype", "in", billOpMaps.keySet());
            List<DynamicObject> saveBizList = new ArrayList<>(2);
            DynamicObject[] opBizs = BusinessDataServiceHelper.load("bos_opbizruleset",
                    "id,opbizrule,objecttype,entryentity.operationkey", new QFilter[]{qFilter, qFilterBills});
            for (DynamicObject opBiz : opBizs) {
                DynamicObject objecttype = opBiz.getDynamicObject("objecttype");
                String bill = objecttype.getString("id");
                // Removing the bill here leaves only bills with no existing record for the insert
                // loop below. If a second record for a bill already handled turns up, it gets null
                // and is left unchanged.
                Set<String> ops = billOpMaps.remove(bill);
                if (ops == null) {
                    continue;
                }
                DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
                Iterator<DynamicObject> its = entryEntity.iterator();
                while (its.hasNext()) {
                    DynamicObject e = its.next();
                    String operationkey = e.getString("operationkey");
                    // remove both tests and consumes the key. With rows {save, audit} and ops
                    // {save, submit}, the audit row is dropped, save stays, and submit is left for
                    // the loop below. A duplicate row is also dropped, because its key is already
                    // consumed.
                    if (!ops.remove(operationkey)) {
                        its.remove();
                    }
                }
                for (String op : ops) {
                    DynamicObject newEntry = entryEntity.addNew();
                    newEntry.set("operationkey", op);
                }
            }
            // 新增的数据
            for (Map.Entry<String, Set<String>> billEntry : billOpMaps.entrySet()) {
                String bill = billEntry.getKey();
                Set<String> ops = billEntry.getValue();
                // New record for a bill that has no rule setting yet under this group number.
                DynamicObject opBiz = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
                opBiz.set("opbizrule", serviceNumber);
                opBiz.set("objecttype", bill);
                opBiz.set("enabled", "1");
                DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
                for (String opVal : ops) {
                    DynamicObject op = entryEntity.addNew();
                    op.set("operationkey", opVal);
                }
                saveBizList.add(opBiz);
            }
            // 保存数据
            if (opBizs.length > 0) {
                // Every loaded record is saved, including any left unchanged.
                SaveServiceHelper.save(opBizs);
            }
            if (!saveBizList.isEmpty()) {
                SaveServiceHelper.save(saveBizList.toArray(new DynamicObject[0]));
            }
        }
    }
}
