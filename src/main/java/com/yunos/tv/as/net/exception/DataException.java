package com.yunos.tv.as.net.exception;

/**
 * 数据请求异常，消息取自错误类型
 */
public class DataException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataException(DataErrorEnum errorEnum) {
        super(errorEnum.getMessage());
    }

    public DataException(DataErrorEnum errorEnum, Throwable cause) {
        super(errorEnum.getMessage(), cause);
    }
}
