package com.taobao.dp.util;

import java.util.Map;

import org.json.JSONObject;

public final class JsonEncoder
{
  /**
   * A JSON object text of the map.
   */
  public static String encode(Map<String, String> map)
  {
    return new JSONObject(map).toString();
  }
}
