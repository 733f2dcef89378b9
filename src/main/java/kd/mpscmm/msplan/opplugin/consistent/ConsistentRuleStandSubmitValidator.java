/*
 * Checks each submitted consistency rule before it is saved, but only when both org and rule type
 * are set. For rule types A and C at least one supplier is required. Every dimension configured on
 * the rule type must have a value. The combination of org, rule type and single-valued dimension
 * values must not already exist on another msplan_consistencyrules record. Dimension definitions
 * come from the rule type's own entry rows, read by querying on the rule type id. Errors are
 * attached per entity, so one rule can receive several messages.
 */
package kd.mpscmm.msplan.opplugin.consistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.util.CustomerSpecifiedUtil;

public class ConsistentRuleStandSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities != null) {
            validateDimension(dataEntities);
        }

    }

    private void validateDimension(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity == null ? null : dataEntity.getDataEntity();
            // Null entries, or entries without a data entity, are skipped without any message.
            if (entity == null) {
                continue;
            }

            DynamicObject org = entity.getDynamicObject("org");
            DynamicObject ruletype = entity.getDynamicObject("ruletype");
            // Without an org or a rule type no check runs, and no error is raised for this rule.
            if (org != null && ruletype != null) {

                // 一致性规则类型为 A 或 C 时，供应商不能为空
                String type = ruletype.getString("ruletype");
                Object ruleId = ruletype.getPkValue();
                DynamicObjectCollection mulSupplier = entity.getDynamicObjectCollection("mulsupplier");
                boolean supplierEmpty = mulSupplier == null || mulSupplier.isEmpty();
                if (("A".equals(type) || "C".equals(type)) && supplierEmpty) {
                    String message = ResManager.loadKDString("一致性规则类型等于客户指定或者合规限定时，供应商不允许为空。",
                            "ConsistentRuleStandSubmitValidator_0", "mpscmm-msplan-opplugin");
                    this.addErrorMessage(dataEntity, message);
                }

                // 唯一性校验
                StringBuilder error = new StringBuilder();
                StringBuilder dimSb = new StringBuilder();
                // These filters form the duplicate query. Excluding the rule's own id stops a
                // resubmitted rule from matching itself; a rule with no key yet adds no exclusion.
                List<QFilter> list = new ArrayList<>(4);
                Object id = entity.getPkValue();
                if (id != null) {
                    list.add(new QFilter("id", "!=", id));
                }

                list.add(new QFilter("org", "=", org.getPkValue()));
                list.add(new QFilter("ruletype", "=", ruleId));
                // Each row is one dimension of the rule type: dimenfieldflag is a property key on
                // the rule, and dimenfieldname is the label used in messages.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), ruletype.getDataEntityType().getName(), "entryentity.dimenfieldflag dimenfieldflag,entryentity.dimenfieldname dimenfieldname", new QFilter[]{new QFilter("id", "=", ruleId)}, null)) {
                    for (Row dimEntry : dataSet) {
                        String flag = dimEntry.getString("dimenfieldflag");
                        String name = dimEntry.getString("dimenfieldname");
                        // A flag that is not a property of this rule is treated the same as an
                        // empty value.
                        Object flagValue = entity.containsProperty(flag) ? entity.get(flag) : null;
                        boolean isNullValue = CustomerSpecifiedUtil.isNullValue(flagValue);
                        if (isNullValue) {
                            // 维度不允许为空
                            this.appendDim(error, name);
                        } else {
                            // 获取组合值
                            this.appendDim(dimSb, name);
                            // Collection-valued dimensions are named in the duplicate message but
                            // add no filter, so the duplicate check compares only the
                            // single-valued dimensions.
                            boolean isListValue = flagValue instanceof Collection;
                            if (!isListValue) {
                                Object v = flagValue;
                                if (flagValue instanceof DynamicObject) {
                                    // Reference values are compared by primary key rather than by
                                    // the object itself.
                                    v = ((DynamicObject) flagValue).getPkValue();
                                }
                                QFilter qFilter = new QFilter(flag, "=", v);
                                list.add(qFilter);
                            }
                        }
                    }
                }

                // Empty dimensions take priority: when any is missing the duplicate query is not
                // run.
                if (error.length() > 0) {
                    String message = String.format(ResManager.loadKDString("规则维度%s不允许为空。",
                            "ConsistentRuleStandSubmitValidator_1", "mpscmm-msplan-opplugin"), error.toString());
                    this.addErrorMessage(dataEntity, message);
                } else if (!list.isEmpty()){
                    // 组合参数均有值 唯一性校验
                    boolean isExist = QueryServiceHelper.exists("msplan_consistencyrules", list.toArray(new QFilter[0]));
                    // This is true when another rule shares the org, the rule type and every
                    // single-valued dimension value collected above.
                    if (isExist) {
                        String message = String.format(ResManager.loadKDString("%s的组合值与其他表单重复，请至少修改一项。",
                                "ConsistentRuleStandSubmitValidator_2", "mpscmm-msplan-opplugin"), dimSb.toString());
                        this.addErrorMessage(dataEntity, message);
                    }
                }
            }

        }
    }

    /**
     * Joins labels with a full-width comma and wraps each in Chinese quotes. For labels a then b
     * the builder becomes “a”，“b”, and this text fills the %s of the messages above.
     */
    private void appendDim(StringBuilder sb, String name) {
        if (sb.length() > 0) {
            sb.append("，");
        }
        sb.append("“").append(name).append("”");
    }
}
