/*
 * Submit plugin that loads the rule, organization, customer, material and supplier fields and
 * registers ConsistentRuleStandSubmitValidator.
 */
package kd.mpscmm.msplan.opplugin.consistent;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 提交操作插件
 */
public class ConsistentRuleStandSubmitOp extends AbstractOpBizRuleAction {

    /**
     * Declares the fields to load, including the nested match type under ruletype, so the
     * registered validator can read them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ruletype"); // 匹配规则
        e.getFieldKeys().add("ruletype.ruletype"); // 匹配类型
        e.getFieldKeys().add("org"); // 生产组织
        e.getFieldKeys().add("country"); // 国家
        e.getFieldKeys().add("productmodel"); // 型号
        e.getFieldKeys().add("customer"); // 客户
        e.getFieldKeys().add("mainmaterial"); // 主物料
        e.getFieldKeys().add("matchmaterial"); // 替代物料
        e.getFieldKeys().add("materialgroup"); // 物料分类
        e.getFieldKeys().add("mulsupplier"); // 配额供应商
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base onAddValidators is not called, so this validator is the only one added here.
        e.addValidator(new ConsistentRuleStandSubmitValidator());
    }
}
