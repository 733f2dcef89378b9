/*
 * Validator that checks, for each bill, the state value the operation starts from: audit needs
 * status B, unaudit C, enable needs enable 0, disable 1. These match what OperationRunner's
 * STATE_CHANGES writes, so a submitted bill can be audited. Any other operation key passes every
 * bill.
 */
package kd.mpscmm.msplan.opplugin.reportext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 预测报表扩展对象模型 操作校验：数据须处于操作的起始状态
 */
public class ReportExtModelOpValidatePlugin extends AbstractValidator {

    private static final String APPPARAM = "mpscmm-msplan-opplugin";

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            String message = null;
            // A missing status reads as null, which fails the equality test, so such a bill is
            // refused.
            if ("audit".equals(opKey) && !"B".equals(data.getString("status"))) {
                message = ResManager.loadKDString("编码“%s”的数据不是已提交状态，不能审核。", "ReportExtModelOpValidatePlugin_0", APPPARAM);
            } else if ("unaudit".equals(opKey) && !"C".equals(data.getString("status"))) {
                message = ResManager.loadKDString("编码“%s”的数据不是已审核状态，不能反审核。", "ReportExtModelOpValidatePlugin_1", APPPARAM);
            } else if ("enable".equals(opKey) && !"0".equals(data.getString("enable"))) {
                message = ResManager.loadKDString("编码“%s”的数据不是禁用状态，不能启用。", "ReportExtModelOpValidatePlugin_2", APPPARAM);
            } else if ("disable".equals(opKey) && !"1".equals(data.getString("enable"))) {
                message = ResManager.loadKDString("编码“%s”的数据不是启用状态，不能禁用。", "ReportExtModelOpValidatePlugin_3", APPPARAM);
            }
            if (message != null) {
                // The template takes the bill's number, and each bill gets at most one error.
                this.addErrorMessage(dataEntity, String.format(message, data.getString("number")));
            }
        }
    }
}
