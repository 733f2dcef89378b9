/*
 * Save-operation plug-in that adds OutlookPeriodValidator and then PlanSchemeDimensionValidator to
 * the validator list; a host such as OperationRunner runs them in that order.
 */
package kd.mpscmm.msplan.opplugin.planworkbench;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 计划方案保存操作插件
 */
public class PlanSchemeSaveOp extends AbstractOpBizRuleAction {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OutlookPeriodValidator());
        e.addValidator(new PlanSchemeDimensionValidator());
    }
}
