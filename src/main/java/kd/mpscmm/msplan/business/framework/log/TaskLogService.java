package kd.mpscmm.msplan.business.framework.log;

import kd.mpscmm.msplan.business.framework.exception.TaskLogException;

/**
 * 任务日志服务
 */
public interface TaskLogService {

    /**
     * 手动终止日志对应的任务
     */
    void manuTerminatedTask(long logId) throws TaskLogException;
}
