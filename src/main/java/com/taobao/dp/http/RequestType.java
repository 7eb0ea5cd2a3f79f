package com.taobao.dp.http;

/**
 * The three requests of the device id service; each is also the last segment of its URL path.
 */
public final class RequestType
{
  public static final String REGISTER = "register";
  public static final String TOKEN = "token";
  public static final String REPORT = "report";
}
