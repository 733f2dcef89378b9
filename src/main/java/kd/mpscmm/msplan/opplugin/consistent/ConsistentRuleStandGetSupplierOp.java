package kd.mpscmm.msplan.opplugin.consistent;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.common.util.CustomerSpecifiedUtil;

/**
 * 获取配额供应商 - 操作插件
 */
public class ConsistentRuleStandGetSupplierOp extends AbstractOpBizRuleAction {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ruletype"); // 匹配规则
        e.getFieldKeys().add("org"); // 生产组织
        e.getFieldKeys().add("mainmaterial"); // 主物料
        e.getFieldKeys().add("matchmaterial"); // 替代物料
        e.getFieldKeys().add("materialgroup"); // 物料分类
        e.getFieldKeys().add("mulsupplier"); // 配额供应商
        e.getFieldKeys().add("quotaschemeid"); // 配额方案ID
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null) {
            return;
        }
        List<DynamicObject> successObjs = new ArrayList<>(datas.length);
        Map<Long, Long> org2PurOrg = new HashMap<>(2);
        Set<Long> mtGroups = new HashSet<>(2);
        for (DynamicObject data : datas) {
            // 生产组织
            DynamicObject orgObj = data.getDynamicObject("org");
            long orgId = orgObj == null ? 0 : orgObj.getLong("id");
            long purOrgId = orgId <= 0 ? 0 : getPurOrg(org2PurOrg, orgId);
            String orgName = orgObj == null ? "" : orgObj.getString("name");
            if (purOrgId <= 0L) {
                operationResult.addErrorInfo(buildErrMessage(data,
                        String.format(ResManager.loadKDString("生产组织“%s”不是采购组织或者不存在委托的采购组织，无法获取配额供应商。",
                                "ConsistentRuleStandGetSupplierOp_1", "mpscmm-msplan-opplugin"), orgName)));
                continue;
            }
            // 物料或物料分类
            DynamicObject mainMaterial = data.getDynamicObject("mainmaterial");
            DynamicObject materialGroup = data.getDynamicObject("materialgroup"); // 物料分类
            if (mainMaterial == null && materialGroup == null) {
                operationResult.addErrorInfo(buildErrMessage(data,
                        ResManager.loadKDString("不存在主物料或者物料分类，无法获取配额供应商。", "ConsistentRuleStandGetSupplierOp_2",
                                "mpscmm-msplan-opplugin")));
                continue;
            }
            if (mainMaterial == null) {
                mtGroups.add(materialGroup.getLong("id"));
            }
            // 配额方案
            long quotaSchemeId = data.getLong("quotaschemeid");
            QFilter qFilter = new QFilter("id", "=", quotaSchemeId);
            DynamicObject quotaScheme =
                    quotaSchemeId <= 0 ? null : QueryServiceHelper.queryOne("msbd_quotascheme", "number,name",
                            qFilter.toArray());
            if (quotaScheme == null) {
                operationResult.addErrorInfo(buildErrMessage(data,
                        ResManager.loadKDString("不存在配额方案，无法获取配额供应商。", "ConsistentRuleStandGetSupplierOp_3",
                                "mpscmm-msplan-opplugin")));
                continue;
            }
            // 获取并清空配额供应商
            DynamicObjectCollection mulSuppliers = data.getDynamicObjectCollection("mulsupplier");
            mulSuppliers.clear();
            successObjs.add(data);
        }
        quotaCalculate(successObjs, mtGroups, org2PurOrg);
        // 移除未获取到配额供应商的数据
        List<DynamicObject> newSuccessObjs = new ArrayList<>(successObjs);
        successObjs.clear();
        for (DynamicObject data : newSuccessObjs) {
            DynamicObjectCollection mulSuppliers = data.getDynamicObjectCollection("mulsupplier");
            if (mulSuppliers.isEmpty()) {
                operationResult.addErrorInfo(buildErrMessage(
                        data, ResManager.loadKDString("配额供应商获取失败，配额条件不符合或者配额来源中未查询到配额信息。",
                                "ConsistentRuleStandGetSupplierOp_4", "mpscmm-msplan-opplugin")));
                continue;
            }
            successObjs.add(data);
        }
        if (!successObjs.isEmpty()) {
            SaveServiceHelper.save(successObjs.toArray(new DynamicObject[0]));
        }
        e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 调用配额计算，并根据结果设置配额供应商
     */
    private void quotaCalculate(List<DynamicObject> successObjs, Set<Long> mtGroups, Map<Long, Long> org2PurOrg) {
        // 循环处理数据，然后批量调用配额计算；schemeId -> org_material -> DynamicObject
        Map<Long, Map<String, List<DynamicObject>>> schemeMap = new HashMap<>(2);
        // 通过物料分类找对应的物料
        Map<Long, Set<Long>> group2Mids = CustomerSpecifiedUtil.getGroup2MaterialMap(mtGroups);
        for (DynamicObject data : successObjs) {
            // 采购组织
            DynamicObject orgObj = data.getDynamicObject("org");
            long orgId = orgObj == null ? 0 : orgObj.getLong("id");
            long purOrgId = orgId <= 0 ? 0 : getPurOrg(org2PurOrg, orgId);
            // 获取主物料
            DynamicObject mainMaterial = data.getDynamicObject("mainmaterial");
            DynamicObject materialGroup = data.getDynamicObject("materialgroup");
            long quotaSchemeId = data.getLong("quotaschemeid");
            Map<String, List<DynamicObject>> orgAndM2data = schemeMap.computeIfAbsent(quotaSchemeId,
                    k -> new HashMap<>(4));
            if (mainMaterial != null) {
                String orgAndMid = String.format("%s\u0001%s", purOrgId, mainMaterial.getLong("id"));
                List<DynamicObject> list = orgAndM2data.computeIfAbsent(orgAndMid, k -> new ArrayList<>(7));
                list.add(data);
            } else if (materialGroup != null) { // 按物料分类的，需要算出所有按物料维度
                Set<Long> mids = group2Mids.get(materialGroup.getLong("id"));
                if (mids != null) {
                    for (Long mid : mids) {
                        String orgAndMid = String.format("%s\u0001%s", purOrgId, mid);
                        List<DynamicObject> list = orgAndM2data.computeIfAbsent(orgAndMid, k -> new ArrayList<>(7));
                        list.add(data);
                    }
                }
            }
        }
        Date planDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String datStr = sdf.format(planDate);
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> entry : schemeMap.entrySet()) { // 根据配额方案调配额计算接口
            Map<String, Object> quotaParam = new HashMap<>(2);
            // orgAndMid -> data
            Map<String, List<DynamicObject>> orgAndMid2Data = entry.getValue();
            Long quotaSchemeID = entry.getKey();
            quotaParam.put("quotaSchemeID", quotaSchemeID); // 配额方案
            Map<String, Object> dataInfos = new HashMap<>(orgAndMid2Data.size());
            for (Map.Entry<String, List<DynamicObject>> orgMid2dataEntry : orgAndMid2Data.entrySet()) {
                Map<String, Object> dataInfo = new HashMap<>(4);
                String[] orgAndMid = orgMid2dataEntry.getKey().split("\u0001");
                Long org = Long.parseLong(orgAndMid[0]);
                Long material = Long.parseLong(orgAndMid[1]);
                dataInfo.put("org", org);
                dataInfo.put("material", material);
                dataInfo.put("validdate", datStr);
                dataInfo.put("baseQty", new BigDecimal("100"));
                dataInfos.put(orgMid2dataEntry.getKey(), dataInfo);
            }
            quotaParam.put("dataInfos", dataInfos);
            Map<String, Object> result =
                    (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                            "msbdQuotaService", "quotaCalculateService", new Object[]{quotaParam});
            if (result == null) {
                continue;
            }
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("quotaRecordDetails");
            if ((Boolean) result.get("success") && data != null) {
                handleQuotaResult(data, orgAndMid2Data);
            }
        }
    }

    private void handleQuotaResult(List<Map<String, Object>> data, Map<String, List<DynamicObject>> orgAndMid2Data) {
        for (Map<String, Object> map : data) {
            Boolean dataSuccess = (Boolean) map.get("dataSuccess"); // 数据处理状态
            String dataKey = String.valueOf(map.get("dataKey")); // orgMid
            // 配额计算操作结果
            Map<Object, List<Map<String, Object>>> quotaCalculateResultInfos =
                    (Map<Object, List<Map<String, Object>>>) map.get("quotaCalculateResultInfos");
            List<DynamicObject> objList = orgAndMid2Data.get(dataKey);
            if (!dataSuccess || quotaCalculateResultInfos == null || objList == null) {
                continue;
            }
            Set<Long> suppliers = new HashSet<>(2);
            for (List<Map<String, Object>> resultInfos : quotaCalculateResultInfos.values()) {
                for (Map<String, Object> values : resultInfos) {
                    Long supplierId =
                            (Long) DataType.convertValue(DataType.LongType, values.get("supplier"));
                    BigDecimal quotaBaseQty = (BigDecimal) DataType.convertValue(DataType.BigDecimalType,
                            values.get("srcAdjustBaseQty"));
                    if (quotaBaseQty.compareTo(BigDecimal.ZERO) <= 0 || supplierId <= 0) {
                        continue;
                    }
                    suppliers.add(supplierId);
                }
            }
            for (DynamicObject obj : objList) {
                DynamicObjectCollection mulSuppliers = obj.getDynamicObjectCollection("mulsupplier");
                // 每条数据单独去重，避免影响同一键下的其他数据
                Set<Long> newSuppliers = new HashSet<>(suppliers);
                for (DynamicObject mulSupplier : mulSuppliers) {
                    Long supplier = mulSupplier.getLong("fbasedataid_id");
                    newSuppliers.remove(supplier);
                }
                for (Long supplier : newSuppliers) {
                    DynamicObject mulSupplier = mulSuppliers.addNew();
                    mulSupplier.set("fbasedataid_id", supplier);
                    mulSupplier.set("fbasedataid",
                            BusinessDataServiceHelper.loadSingleFromCache(supplier, "bd_supplier", "id"));
                }
            }
        }
    }

    private Long getPurOrg(Map<Long, Long> org2PurOrg, Long orgId) {
        if (org2PurOrg.containsKey(orgId)) {
            return org2PurOrg.get(orgId);
        }
        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter[] filters = new QFilter[]{idFilter};
        // fispurchase是否采购组织
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "fispurchase", filters);
        boolean fispurchase = orgObj != null && orgObj.getBoolean("fispurchase");
        if (fispurchase || orgId <= 0) { // 是采购组织直接返回
            org2PurOrg.put(orgId, orgId);
            return orgId;
        }
        // 通过组织关系找对应的采购组织，没找到放进去0，其他放进map
        org2PurOrg.put(orgId, getPurOrgByRelation(orgId));
        return org2PurOrg.get(orgId);
    }

    /**
     * 通过组织关系查询orgId对应的采购组织
     */
    private Long getPurOrgByRelation(Long orgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setToViewType("02");
        param.setDirectViewType("toorg");
        Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);
        Long purOrg = 0L;
        List<Map<String, Object>> data = (List<Map<String, Object>>) map.get("data");
        if (data != null) {
            for (Map<String, Object> res : data) {
                Long org = (Long) DataType.convertValue(DataType.LongType, res.get("orgId"));
                Boolean isDefault = (Boolean) DataType.convertValue(DataType.BooleanType, res.get("isDefault"));
                if (purOrg == 0) {
                    purOrg = org;
                }
                if (isDefault) { // 优先取默认的，否则取第一个
                    purOrg = org;
                    break;
                }
            }
        }
        return purOrg;
    }

    private ValidationErrorInfo buildErrMessage(DynamicObject obj, String msg) {
        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, this.getClass().getName(),
                ResManager.loadKDString("获取供应商", "ConsistentRuleStandGetSupplierOp_0", "mpscmm-msplan-opplugin"),
                String.format("%s：%s", obj.getString("number"), msg), errorLevel);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }
}
