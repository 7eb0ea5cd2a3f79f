package com.taobao.dp.bean;

/**
 * A reply of the device id service: the HTTP status code and the body text.
 */
public final class ServerResponse
{
  private int code;
  private String body;

  public ServerResponse(int code, String body)
  {
    this.code = code;
    this.body = body;
  }

  public final int getCode()
  {
    return this.code;
  }

  public final String getBody()
  {
    return this.body;
  }
}
