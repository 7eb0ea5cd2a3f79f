/*
 * Handles the server's answer to a device registration. On code 200 it takes the uuid from the
 * JSON body, publishes it through updateUuid and saves it to the store.
 */
package com.taobao.dp.service;

import com.taobao.dp.bean.ServerResponse;
import com.taobao.dp.http.RequestType;

import org.json.JSONException;
import org.json.JSONObject;

final class FallbackUuidListener
  implements IServerListener
{
  private DeviceIdManager manager;

  FallbackUuidListener(DeviceIdManager manager)
  {
    this.manager = manager;
  }

  public final void onResDataReady(ServerResponse response)
  {
    if (response.getCode() == 200)
    {
      String body = response.getBody();
      try
      {
        JSONObject json = new JSONObject(body);
        this.manager.updateUuid(RequestType.REGISTER, json.getString("uuid"));
        this.manager.store.saveUuid(this.manager.uuid, this.manager.deviceSecurity.getAppName());
      }
      catch (JSONException e)
      {
      }
    }
    // Runs even when the body could not be parsed, so such a 200 answer still reports 200.
    this.manager.deviceSecurity.onInitFinished(response.getCode());
  }
}
