/*
 * Checked exception that carries an AppstoreResultCode alongside the usual message and cause.
 * Constructors without a code argument set UNKNOWN_ERROR, so the code is null only when a null
 * code is passed in explicitly.
 */
package com.yunos.tv.appstore.exception;

/**
 * 定义的异常
 *
 */
public class AppstoreException extends Exception {

    private static final long serialVersionUID = 589681169497709602L;

    /**
     * Read by callers through getAppstoreErrorCode. It is the only state this class adds to
     * Exception and is never reassigned after construction.
     */
    private AppstoreResultCode appstoreErrorCode;

    /**
     * 无参数，默认错误
     */
    public AppstoreException() {
        super();
        // Default for every constructor without a code argument, so callers can branch on a code
        // rather than on message text.
        this.appstoreErrorCode = AppstoreResultCode.UNKNOWN_ERROR;
    }

    /**
     * 定义消息异常
     *
     * @param message
     */
    public AppstoreException(String message) {
        super(message);
        this.appstoreErrorCode = AppstoreResultCode.UNKNOWN_ERROR;
    }

    /**
     * 定义异常原因
     *
     * @param cause
     */
    public AppstoreException(Throwable cause) {
        super(cause);
        this.appstoreErrorCode = AppstoreResultCode.UNKNOWN_ERROR;
    }

    /**
     * 定义异常和异常消息
     *
     * @param message
     * @param cause
     */
    public AppstoreException(String message, Throwable cause) {
        super(message, cause);
        this.appstoreErrorCode = AppstoreResultCode.UNKNOWN_ERROR;
    }

    /**
     * 定义错误码异常
     *
     * @param appstoreErrorCode
     */
    public AppstoreException(AppstoreResultCode appstoreErrorCode) {
        super();
        this.appstoreErrorCode = appstoreErrorCode;
    }

    /**
     * 定义异常消息和错误码
     *
     * @param message
     * @param appstoreErrorCode
     */
    public AppstoreException(String message, AppstoreResultCode appstoreErrorCode) {
        super(message);
        this.appstoreErrorCode = appstoreErrorCode;
    }

    /**
     * 定义异常原因和错误码
     *
     * @param cause
     * @param appstoreErrorCode
     */
    public AppstoreException(Throwable cause, AppstoreResultCode appstoreErrorCode) {
        super(cause);
        this.appstoreErrorCode = appstoreErrorCode;
    }
    
    /**
     * 定义异常消息、异常原因和错误码
     *
     * @param message
     * @param cause
     * @param appstoreErrorCode
     */
    public AppstoreException(String message, Throwable cause, AppstoreResultCode appstoreErrorCode) {
        super(message, cause);
        this.appstoreErrorCode = appstoreErrorCode;
    }

    public AppstoreResultCode getAppstoreErrorCode() {
        return appstoreErrorCode;
    }

    @Override
    public String toString() {
        // Prints only the code, whose own toString adds its number and message. The exception's
        // message and cause are left out, e.g. AppstoreException:[AppstoreResultCode:[13,...]].
        return "AppstoreException:[" + appstoreErrorCode + "]";
    }
}
