/*
 * Posts a UTF-8 JSON body to the configured server plus path and returns the status code with the
 * reply body read as UTF-8 text. The connection is disconnected in the finally block even when a
 * step throws.
 */
package com.taobao.dp.http;

import com.taobao.dp.bean.ServerResponse;
import com.yunos.tv.appstore.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP POST to the server that the appstore.server setting names (Config.getServerUrl). No address
 * of the service is known otherwise, so without the setting no request is made.
 */
public final class DefaultUrlRequestService
  implements IUrlRequestService
{
  private static final int TIMEOUT = 10000;

  public final ServerResponse post(String path, String body)
    throws IOException
  {
    String server = Config.getServerUrl();
    // HttpRequestSender turns this null into a NO_RESPONSE reply.
    if (server == null)
      return null;
    HttpURLConnection connection = (HttpURLConnection)new URL(server + path).openConnection();
    try
    {
      connection.setConnectTimeout(TIMEOUT);
      connection.setReadTimeout(TIMEOUT);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      OutputStream out = connection.getOutputStream();
      out.write(body.getBytes("UTF-8"));
      out.close();
      int code = connection.getResponseCode();
      // At 400 and above the body comes from the error stream, so a failed request still yields
      // its text. That stream may be null, hence the check below.
      InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      if (in != null)
      {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
          reply.write(buffer, 0, n);
        in.close();
      }
      // The status code travels with the body, e.g. 404 with the server's error text, so the
      // listener sees both.
      return new ServerResponse(code, reply.toString("UTF-8"));
    }
    finally
    {
      connection.disconnect();
    }
  }
}
