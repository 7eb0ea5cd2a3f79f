/*
 * Handles the answer to a token exchange. On code 200 with a uuid in the body, it publishes the
 * uuid through updateUuid as TOKEN, which also starts a report. It then saves the uuid and reports
 * the code. Any other outcome starts a fresh registration.
 */
package com.taobao.dp.service;

import com.taobao.dp.bean.ServerResponse;
import com.taobao.dp.http.RequestType;

import org.json.JSONException;
import org.json.JSONObject;

final class UuidInitListener
  implements IServerListener
{
  private DeviceIdManager manager;

  UuidInitListener(DeviceIdManager manager)
  {
    this.manager = manager;
  }

  public final void onResDataReady(ServerResponse response)
  {
    String newUuid = null;
    if (response.getCode() == 200)
    {
      String body = response.getBody();
      try
      {
        newUuid = new JSONObject(body).getString("uuid");
      }
      catch (JSONException e)
      {
      }
      if (newUuid != null)
      {
        this.manager.updateUuid(RequestType.TOKEN, newUuid);
        this.manager.store.saveUuid(newUuid, this.manager.deviceSecurity.getAppName());
        // Called only on success here; on the fallback path the registration's listener reports
        // the code instead.
        this.manager.deviceSecurity.onInitFinished(response.getCode());
      }
    }
    // Falls back to a fresh registration when no uuid came back.
    if (newUuid == null)
      this.manager.registerDevice();
  }
}
