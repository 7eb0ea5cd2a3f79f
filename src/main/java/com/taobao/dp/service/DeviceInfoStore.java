package com.taobao.dp.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.taobao.dp.bean.DeviceInfo;

/**
 * Reads the device fields and keeps the uuid, the token and the last report's digest and time in
 * the app's preferences. The uuid also goes to a FileStorage copy, which needs no Context: a store
 * made with a null Context reads that copy alone.
 */
public final class DeviceInfoStore
{
  private static final String PREFS = "com.taobao.dp";
  private static final String KEY_UUID = "uuid_";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_DIGEST = "digest";
  private static final String KEY_TIMESTAMP = "timestamp";

  private Context context;
  private String appName;
  private SharedPreferences prefs;

  public DeviceInfoStore(Context context, String appName)
  {
    this.context = context;
    this.appName = appName;
    if (context != null)
      this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Fields the device does not give (no telephony, no permission) stay null.
   */
  public final DeviceInfo loadDeviceInfo()
  {
    DeviceInfo info = new DeviceInfo();
    info.setOs("Android " + Build.VERSION.RELEASE);
    info.setCpu(Build.HARDWARE);
    if (this.context == null)
      return info;
    info.setAid(Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
    DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
    info.setResolution(metrics.widthPixels + "*" + metrics.heightPixels);
    try
    {
      ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
      ((ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
      info.setRam(String.valueOf(memory.totalMem));
      info.setStorage(String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes()));
    }
    catch (Exception e)
    {
    }
    try
    {
      WifiInfo wifi = ((WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
      if (wifi != null)
      {
        info.setWifi(wifi.getMacAddress());
        info.setBssid(wifi.getBSSID());
        info.setSsid(wifi.getSSID());
      }
    }
    catch (Exception e)
    {
    }
    try
    {
      TelephonyManager telephony = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephony != null)
      {
        info.setProvidername(telephony.getNetworkOperatorName());
        info.setImei(telephony.getDeviceId());
        info.setImsi(telephony.getSubscriberId());
      }
    }
    catch (Exception e)
    {
    }
    return info;
  }

  public final String loadUuid()
  {
    String uuid = (this.prefs != null) ? this.prefs.getString(KEY_UUID + this.appName, null) : null;
    if ((uuid == null) || ("".equals(uuid)))
      uuid = FileStorage.readFile(KEY_UUID + this.appName);
    return uuid;
  }

  public final void saveUuid(String uuid, String appName)
  {
    if (this.prefs != null)
      this.prefs.edit().putString(KEY_UUID + appName, uuid).commit();
    saveUuidFallback(uuid, appName);
  }

  /**
   * The copy that a store without Context reads.
   */
  public final void saveUuidFallback(String uuid, String appName)
  {
    if (uuid != null)
      FileStorage.writeFile(KEY_UUID + appName, uuid);
  }

  /**
   * The encrypted token that DeviceIdManager.fetchUuidByToken sends; this client writes none.
   */
  public final String loadToken()
  {
    return (this.prefs != null) ? this.prefs.getString(KEY_TOKEN, null) : null;
  }

  /**
   * Called with the digest of the device fields after a report was taken: it is kept, with the
   * time, as the mark that loadDigest and loadTimestamp give back.
   */
  public final void saveDigest(String digest)
  {
    if (this.prefs != null)
      this.prefs.edit().putString(KEY_DIGEST, digest).putLong(KEY_TIMESTAMP, System.currentTimeMillis()).commit();
  }

  public final String loadDigest()
  {
    return (this.prefs != null) ? this.prefs.getString(KEY_DIGEST, null) : null;
  }

  public final long loadTimestamp()
  {
    return (this.prefs != null) ? this.prefs.getLong(KEY_TIMESTAMP, 0L) : 0L;
  }
}
