package com.yunos.tv.as.net.exception;

/**
 * 数据请求异常，带错误类型
 */
public class DataException extends Exception {

    private static final long serialVersionUID = 1L;

    private final DataErrorEnum errorEnum;

    public DataException(DataErrorEnum errorEnum) {
        super(errorEnum.getMessage());
        this.errorEnum = errorEnum;
    }

    public DataException(DataErrorEnum errorEnum, Throwable cause) {
        super(errorEnum.getMessage(), cause);
        this.errorEnum = errorEnum;
    }

    public DataErrorEnum getErrorEnum() {
        return errorEnum;
    }
}
