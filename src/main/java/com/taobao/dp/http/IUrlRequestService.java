package com.taobao.dp.http;

import com.taobao.dp.bean.ServerResponse;

import java.io.IOException;

/**
 * Carries one request to the device id service.
 */
public interface IUrlRequestService
{
  /**
   * Posts the JSON body to the path (with its query) on the service's server. Null when no server
   * is known.
   */
  ServerResponse post(String path, String body)
    throws IOException;
}
