package kd.mpscmm.msplan.business.framework.enums;

/**
 * 任务运行状态，任务日志保存其名称
 */
public enum TaskRunStatus {
    /** 运行中 */
    RUNNING,
    /** 已终止 */
    TERMINATE
}
