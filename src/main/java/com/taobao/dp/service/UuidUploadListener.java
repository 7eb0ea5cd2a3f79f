/*
 * Handles the reply to a device-info report. On code 200 it records the digest the report was
 * built from. It then replaces the uuid with the one in the body, saves it, and passes REPORT so
 * no further report starts.
 */
package com.taobao.dp.service;

import com.taobao.dp.bean.ServerResponse;
import com.taobao.dp.http.RequestType;

import org.json.JSONObject;

final class UuidUploadListener
  implements IServerListener
{
  private DeviceIdManager manager;
  private String digest;

  UuidUploadListener(DeviceIdManager manager, String digest)
  {
    this.manager = manager;
    this.digest = digest;
  }

  public final void onResDataReady(ServerResponse response)
  {
    if (response.getCode() == 200)
    {
      // Saved before parsing, so the digest counts as reported even if the body lacks a uuid.
      this.manager.store.saveDigest(this.digest);
      String body = response.getBody();
      try
      {
        JSONObject json = new JSONObject(body);
        this.manager.updateUuid(RequestType.REPORT, json.getString("uuid"));
        this.manager.store.saveUuid(this.manager.uuid, this.manager.deviceSecurity.getAppName());
        return;
      }
      catch (Exception e)
      {
      }
    }
  }
}
