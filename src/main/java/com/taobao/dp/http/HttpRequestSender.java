package com.taobao.dp.http;

import android.content.Context;

import com.taobao.dp.bean.ServerResponse;
import com.taobao.dp.service.IServerListener;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends one request of the device id service, POST /deviceid/<type>?app=<appName> with the JSON
 * body, on the calling thread, and hands the listener exactly one reply.
 */
public final class HttpRequestSender
{
  /** The code of the reply handed on when none came: no server known, or the connection failed. */
  public static final int NO_RESPONSE = 0;

  private String appName;
  private IUrlRequestService service;
  private IServerListener listener;

  public HttpRequestSender(Context context, String appName, IUrlRequestService service, IServerListener listener)
  {
    this.appName = appName;
    this.service = service;
    this.listener = listener;
  }

  public final void send(String requestType, JSONObject body)
  {
    ServerResponse response = null;
    try
    {
      response = this.service.post("/deviceid/" + requestType + "?app=" + URLEncoder.encode(this.appName, "UTF-8"), body.toString());
    }
    catch (Exception e)
    {
    }
    if (response == null)
      response = new ServerResponse(NO_RESPONSE, null);
    this.listener.onResDataReady(response);
  }
}
