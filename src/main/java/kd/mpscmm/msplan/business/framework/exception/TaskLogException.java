/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package kd.mpscmm.msplan.business.framework.exception;

/**
 * 任务日志服务异常
 */
public class TaskLogException extends Exception {

    public TaskLogException(String message) {
        super(message);
    }
}
