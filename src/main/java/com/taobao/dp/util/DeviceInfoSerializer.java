/*
 * Turns a DeviceInfo into a string map for JSON encoding, leaving out absent fields.
 */
package com.taobao.dp.util;

import com.taobao.dp.bean.DeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DeviceInfoSerializer
{
  /**
   * The fields of the device under their getter names; null fields are left out.
   */
  public static Map<String, String> serialize(DeviceInfo info)
  {
    // LinkedHashMap keeps insertion order, so iterating the map follows the order of the puts
    // below.
    Map<String, String> map = new LinkedHashMap<String, String>();
    put(map, "aid", info.getAid());
    put(map, "os", info.getOs());
    put(map, "cpu", info.getCpu());
    put(map, "resolution", info.getResolution());
    put(map, "ram", info.getRam());
    put(map, "storage", info.getStorage());
    put(map, "imei", info.getImei());
    put(map, "imsi", info.getImsi());
    put(map, "wifi", info.getWifi());
    put(map, "utdid", info.getUtdid());
    put(map, "bssid", info.getBssid());
    put(map, "ssid", info.getSsid());
    put(map, "providername", info.getProvidername());
    put(map, "cellId", info.getCellId());
    return map;
  }

  private static void put(Map<String, String> map, String key, String value)
  {
    // Skipping null keeps an absent field out of the map entirely, rather than storing a null
    // value under its key.
    if (value != null)
      map.put(key, value);
  }
}
