package com.taobao.dp.client;

/**
 * The client that DeviceIdManager works for: it names the app and is told the token and the end of
 * each uuid initialisation (200 when a uuid is known, otherwise the reply's code).
 */
public interface IDeviceSecurity
{
  String getAppName();

  void notifyDidChanged(String token);

  void onInitFinished(int code);

  String getSecurityToken();
}
