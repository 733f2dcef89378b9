/*
 * Loads only the status field of a task log, by id, from the entity given at construction, and
 * throws TaskLogException unless that status shows the task still running.
 */
package kd.mpscmm.msplan.business.framework.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.exception.TaskLogException;

/**
 * 任务日志服务：本程序中没有任务执行器，结束任务即确认日志仍在运行中
 */
public class TaskLogServiceImpl implements TaskLogService {

    /**
     * Entity the logs are read from; it is fixed for each instance by TaskLogServiceFactory.
     */
    private final String logEntity;

    public TaskLogServiceImpl(String logEntity) {
        this.logEntity = logEntity;
    }

    @Override
    public void manuTerminatedTask(long logId) throws TaskLogException {
        DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(logId, logEntity, "status");
        // The stored status must equal RUNNING's name exactly. A missing log and any other status,
        // TERMINATE included, fail the same way, with the log id in the message.
        if (log == null || !TaskRunStatus.RUNNING.name().equals(log.getString("status"))) {
            throw new TaskLogException(String.format(ResManager.loadKDString("任务日志%s不存在或已不在运行中，无法结束任务。",
                    "TaskLogServiceImpl_0", "mpscmm-msplan-opplugin"), logId));
        }
    }
}
