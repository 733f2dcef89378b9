/*
 * Returns a new TaskLogServiceImpl bound to the given log entity on each call; nothing is cached.
 */
package kd.mpscmm.msplan.mservice.framework.factory;

import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.business.framework.log.TaskLogServiceImpl;

/**
 * 任务日志服务工厂
 */
public class TaskLogServiceFactory {

    private TaskLogServiceFactory() {
    }

    public static TaskLogService getTaskLogService(String logEntity) {
        return new TaskLogServiceImpl(logEntity);
    }
}
