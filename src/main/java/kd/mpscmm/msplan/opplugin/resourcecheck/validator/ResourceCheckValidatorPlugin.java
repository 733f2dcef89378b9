/*
 * Checks resource-check schemes on submit, audit and unaudit. On submit or audit, each entity
 * first goes through ResourceCheckDataValidService. A default scheme then gets a duplicate check
 * on its result field name through ResourceCheckUtils, and a combined scheme gets a priority-order
 * check across its groupcheckentry rows. On unaudit, a basic scheme is refused while an audited
 * combined scheme still lists it. Errors are collected rather than stopping early, so one scheme
 * can report several problems.
 */
package kd.mpscmm.msplan.opplugin.resourcecheck.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

public class ResourceCheckValidatorPlugin extends AbstractValidator {

    private static final String APPPARAM = "mpscmm-msplan-opplugin";

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject data = dataEntities[i].getDataEntity();
            // The operation key is read once for the batch; keys other than these three let every
            // entity pass without checks.
            if ("submit".equals(operate) || "audit".equals(operate)) {
                ResourceCheckDataValidService services = new ResourceCheckDataValidService();
                // The third argument is true only for submit. The returned map must hold a Boolean
                // under "result" and, when it is false, a message under "msg".
                Map<String, Object> resultMap = services.checkData(data, operate, "submit".equals(operate));
                boolean isValid = (Boolean) resultMap.get("result");
                if (!isValid) {
                    this.addErrorMessage(dataEntities[i], resultMap.get("msg").toString());
                }
                // Reached even after the service reported an error, so the later rules still add
                // their own messages.
                Boolean isdefault = data.getBoolean("isdefault");
                if (isdefault) {
                    //校验是否重复默认检查结果字段名称
                    String bizresultfieldnumber = data.getString("bizresultfieldnumber");
                    String opnumber = data.getString("opnumber");
                    DynamicObject mainEntity = data.getDynamicObject("mainentity");
                    Long id = data.getLong("id");
                    // Asks for other schemes on the same main entity id that use this result field
                    // name and operation number; a non-empty result holds their numbers.
                    String existsBillnos = ResourceCheckUtils.checkExistsIsDefault(id, mainEntity.getString("id"), isdefault, bizresultfieldnumber, opnumber);
                    if (!StringUtils.isEmpty(existsBillnos)) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("编码“%1$s”的业务单据资源检查结果字段名称已存在于资源检查方案“%2$s”中，请修改。",
                                        "ResourceCheckValidatorPlugin_03", APPPARAM), data.getString("number"), existsBillnos));
                    }
                }
                //组合检查：结果转范围的优先级须高于引用它的检查项
                if ("B".equals(data.getString("checkrange"))) {
                    // 收集每个检查项首次出现时的优先级
                    Map<Long, Long> resultItemPrioritys = new HashMap<>(8);
                    DynamicObjectCollection groupcheckentry = data.getDynamicObjectCollection("groupcheckentry");
                    for (DynamicObject item : groupcheckentry) {
                        Long resourcecheckitem = item.getDynamicObject("resourcecheckitem").getLong("id");
                        if (!resultItemPrioritys.containsKey(resourcecheckitem)) {
                            resultItemPrioritys.put(resourcecheckitem, item.getLong("itempriority"));
                        }
                    }
                    //当前行优先级不大于其结果转范围检查项的优先级时报错
                    for (DynamicObject item : groupcheckentry) {
                        Long priority = item.getLong("itempriority");
                        DynamicObject resultitem = item.getDynamicObject("resultitem");
                        // Rows without a result item, or whose result item id is 0, impose no
                        // ordering and are skipped.
                        if(resultitem == null ||resultitem.getLong("id") == 0){
                            continue;
                        }
                        String resourcecheckitem = item.getDynamicObject("resourcecheckitem").getString("name");
                        Long resultitemID = resultitem.getLong("id");
                        // A row passes when its result item is not a check item in this entry, or
                        // when its own priority is strictly greater; equal priorities fail.
                        // Example: row X has priority 10, and row Y has priority 5 with result
                        // item X; since 5 > 10 is false, Y is reported. At priority 20, Y passes.
                        if (!resultItemPrioritys.containsKey(resultitemID) || priority > resultItemPrioritys.get(resultitemID)) {
                            continue;
                        }
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("资源检查方案“%1$s”的优先级小于结果转范围“%2$s”，请修改正确的优先级顺序。",
                                "ResourceCheckValidatorPlugin_08", APPPARAM), resourcecheckitem, resultitem.getString("number")));
                    }
                }
            } else if ("unaudit".equals(operate)) {
                String checkRange = data.getString("checkrange");
                if ("A".equals(checkRange)) {
                    //若存在于已审核组合检查的子项分录中，不允许反审核
                    String existsBillnos = checkExistsGroupData(data.getLong("id"));
                    if (!StringUtils.isEmpty(existsBillnos)) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("编码“%1$s”存在于组合检查“%2$s”的子项分录中，请先反审核组合检查项点后再对本资源检查进行反审核操作。",
                                        "ResourceCheckValidatorPlugin_01", APPPARAM), data.getString("number"), existsBillnos));
                    }
                }
            }
        }
    }


    /**
     * Same query as the delete validator's plus a status C filter. Returns distinct numbers as a
     * set string such as "[G01]", or an empty string when none match.
     */
    public String checkExistsGroupData(Long id){
        QFilter qfilter = new QFilter("groupcheckentry.resourcecheckitem","=",id);
        qfilter.and(new QFilter("status","=","C"));
        qfilter.and(new QFilter("checkrange","=","B"));
        DynamicObjectCollection dys = QueryServiceHelper.query("msplan_resourcecheck",
                "number",qfilter.toArray());
        if(dys != null && !dys.isEmpty()){
            return dys.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet()).toString();
        }
        return "";
    }



}
