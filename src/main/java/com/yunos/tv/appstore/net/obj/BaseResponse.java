/*
 * Generic envelope whose one field carries the payload of type T, read back through getData.
 */
package com.yunos.tv.appstore.net.obj;

/**
 * 接口返回的外层包装：{"data": T}
 */
public class BaseResponse<T> {

    public T data;

    public T getData() {
        return data;
    }
}
