// Stand-in for the core module's LogicException: a failed logic, with its context and the inner failed logic.
package com.af.v4.system.common.core.exception;

/**
 * Logic执行异常
 */
public class LogicException extends ServiceException {

    private final String logicName;
    private final String logicParams;
    private final String logicPath;
    private final LogicException childException;

    public LogicException(String message, Integer code, Exception cause, String logicName, String logicParams, String logicPath, LogicException childException) {
        super(message, code);
        initCause(cause);
        this.logicName = logicName;
        this.logicParams = logicParams;
        this.logicPath = logicPath;
        this.childException = childException;
    }

    public LogicException(String message, Integer code, Exception cause, String logicName, String logicParams, String logicPath) {
        this(message, code, cause, logicName, logicParams, logicPath, null);
    }

    public LogicException(Exception cause, String logicName, String logicParams, String logicPath) {
        this(cause.getMessage(), null, cause, logicName, logicParams, logicPath);
    }

    public String getLogicName() {
        return logicName;
    }

    public LogicException getChildException() {
        return childException;
    }
}
