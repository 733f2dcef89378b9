/*
 * Save-operation plug-in whose only step adds a new KeyindicatorFormulaValidator to the host's
 * validator list.
 */
package kd.mpscmm.msplan.opplugin.planworkbench;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 经营指标保存操作插件
 */
public class KeyindicatorSaveOp extends AbstractOpBizRuleAction {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new KeyindicatorFormulaValidator());
    }
}
