/*
 * Blocks deletion of basic resource-check schemes (check range "A") that are either marked default
 * or referenced from the sub-item entry of any combined scheme (range "B"). For each entity,
 * validate reads the range. For a basic scheme it tests the default flag, then passes the id to
 * checkExistsGroupData. Each failing rule adds its own error, and combined schemes pass unchecked.
 */
package kd.mpscmm.msplan.opplugin.resourcecheck.validator;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ResourceCheckDeleteValidatorPlugin extends AbstractValidator {

    private static final String APPPARAM = "mpscmm-msplan-opplugin";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject data = dataEntities[i].getDataEntity();
            //仅校验资源检查方案类型为基础检查时 不校验为组合检查
            String checkRange = data.getString("checkrange");
            // Only range A is checked; any other value, including null, skips both rules.
            if("A".equals(checkRange)){
                Boolean isdefault = data.getBoolean("isdefault");
                //默认方案不支持删除
                if(isdefault){
                    addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("编码“%1$s” 业务单据列表已进行资源检查，不能进行删除。",
                                    "ResourceCheckDeleteValidatorPlugin_01", APPPARAM),data.getString("number")));
                }
                //基础检查项，有被组合检查关联时，不允许删除
                String existsBillnos = checkExistsGroupData(data.getLong("id"));
                if(!StringUtils.isEmpty(existsBillnos)){
                    addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("编码“%1$s”存在于组合检查“%2$s”的子项分录中，请先删除组合检查项点后再对本资源检查进行删除操作。",
                                    "ResourceCheckDeleteValidatorPlugin_02", APPPARAM),data.getString("number"),existsBillnos));
                }
            }
        }

    }

    /**
     * Finds combined schemes in msplan_resourcecheck whose groupcheckentry references the given
     * id, in any status. Their numbers come back as a Set's string form, such as "[G01, G02]",
     * with duplicates collapsed and no fixed order. An empty string, which the caller reads as no
     * conflict, means no match.
     */
    public String checkExistsGroupData(Long id){
        QFilter qfilter = new QFilter("groupcheckentry.resourcecheckitem","=",id);
        qfilter.and(new QFilter("checkrange","=","B"));
        DynamicObjectCollection dys = QueryServiceHelper.query("msplan_resourcecheck",
                "number",qfilter.toArray());
        if(dys != null && !dys.isEmpty()){
            return dys.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet()).toString();
        }
        return "";
    }




}
