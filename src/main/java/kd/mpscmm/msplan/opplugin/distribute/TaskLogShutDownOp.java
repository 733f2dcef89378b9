/*
 * Handles manual termination of task log records inside the operation transaction. Only records
 * whose status is RUNNING are changed. They get TERMINATE status, a default progress when none was
 * reported, and filled start and end times with their duration. The matching task log service is
 * then told to stop the task, and the record is saved. Other records get an error entry in the
 * operation result and are dropped from the entities passed further along the operation.
 */
package kd.mpscmm.msplan.opplugin.distribute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.exception.TaskLogException;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.mservice.framework.factory.TaskLogServiceFactory;

public class TaskLogShutDownOp extends AbstractOperationServicePlugIn {

    /**
     * Loads every field read or written below; status, times and progress must be loaded for the
     * checks and updates to work.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("taskid");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("starttime");
        e.getFieldKeys().add("endtime");
        e.getFieldKeys().add("duration");
        e.getFieldKeys().add("progress");
        e.getFieldKeys().add("region");
        e.getFieldKeys().add("appid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> successObjs = new ArrayList<>();

        for (DynamicObject obj : e.getDataEntities()) {
            long logId = obj.getLong("id");
            String logEntity = obj.getDynamicObjectType().getName();
            String status = obj.getString("status");
            // Any status other than RUNNING, including null, is refused with an error, and the
            // record is neither changed nor saved.
            if (!TaskRunStatus.RUNNING.name().equals(status)) {
                this.operationResult.addErrorInfo(this.buildErrMessage(obj, new KDBizException(new ErrorCode(ResManager.loadKDString("结束任务", "TaskLogShutDownOp_0", "mpscmm-msplan-opplugin"), ResManager.loadKDString("任务运行状态非运行中，禁止手动结束任务。", "TaskLogShutDownOp_1", "mpscmm-msplan-opplugin")))));
            } else {
                obj.set("status", TaskRunStatus.TERMINATE.name());
                int progress = obj.getInt("progress");
                // A task stopped before reporting progress is shown as half done; any positive
                // progress is kept.
                if (progress <= 0) {
                    obj.set("progress", 50.0D);
                }

                Date startDate = obj.getDate("starttime");
                Date endDate = obj.getDate("endtime");
                // Missing times fall back to now, so a task with no end time ends at the moment of
                // termination. For example, a task started at 10:00:00 and stopped at 10:05:00
                // gets a duration of 300000 milliseconds.
                startDate = startDate == null ? new Date() : startDate;
                endDate = endDate == null ? new Date() : endDate;
                long milli = endDate.getTime() - startDate.getTime();
                obj.set("starttime", startDate);
                obj.set("endtime", endDate);
                obj.set("duration", milli);

                // The service is notified before the save. A TaskLogException is rethrown
                // unchecked and propagates out of this method, so no later record is processed.
                try {
                    this.stopCalc(logId, logEntity);
                    SaveServiceHelper.update(new DynamicObject[]{obj});
                } catch (TaskLogException ex) {
                    throw new RuntimeException(ex);
                }

                successObjs.add(obj);
            }
        }

        // Replacing the entity array passes only the terminated records on to the rest of the
        // operation.
        e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }

    // 通知任务日志服务手动终止任务
    private void stopCalc(long logId, String logEntity) throws TaskLogException {
        // A non-positive id skips the service call, so only the record fields change.
        if (logId > 0L) {
            TaskLogService taskLogService = TaskLogServiceFactory.getTaskLogService(logEntity);
            taskLogService.manuTerminatedTask(logId);
        }

    }

    /**
     * Builds a record-level error with data and row index 0, titled with the termination label and
     * carrying the exception's message.
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp) {
        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, this.getClass().getName(), ResManager.loadKDString("结束任务", "TaskLogShutDownOp_0", "mpscmm-msplan-opplugin"), msg, errorLevel);
    }
}
