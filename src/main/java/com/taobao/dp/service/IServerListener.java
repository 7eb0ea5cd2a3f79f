/*
 * Receives the single reply of each request HttpRequestSender sends.
 */
package com.taobao.dp.service;

import com.taobao.dp.bean.ServerResponse;

public interface IServerListener
{
  void onResDataReady(ServerResponse response);
}
