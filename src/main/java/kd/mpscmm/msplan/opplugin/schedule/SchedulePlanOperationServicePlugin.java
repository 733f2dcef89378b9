/*
 * Routes three schedule-plan operations by operation key to protected hook methods when the
 * operation transaction begins, passing along the operation's data entities; other keys do
 * nothing.
 */
package kd.mpscmm.msplan.opplugin.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Description 排程方案 实现类
 */
public class SchedulePlanOperationServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final String operKey = e.getOperationKey();

        switch (operKey) {
            case "immediateexecute":
                this.execute(e.getDataEntities());//立即执行
                break;
            case "immediatestop":
                this.stop(e.getDataEntities());
                break;
            case "releaselock":
                this.unLock(e.getDataEntities());
                break;
            default:
                break;
        }

    }

    /**
     * The three hooks have empty bodies here, so these operations change nothing unless a subclass
     * overrides them; overrides run inside the operation transaction.
     */
    protected void execute(DynamicObject[] datas){
    }

    protected void stop(DynamicObject[] datas){
    }

    protected void unLock(DynamicObject[] datas){
    }
}
