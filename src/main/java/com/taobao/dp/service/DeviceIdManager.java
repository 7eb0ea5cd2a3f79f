/*
 * Keeps a device uuid issued by a server and derives from it a token that is handed to the
 * IDeviceSecurity callback. initUuid and initUuidAsync first use a uuid already in memory or in
 * the store. Otherwise they trade a stored encrypted token for a uuid, or register the collected
 * device info. The server listeners feed the answer back through updateUuid and persist it.
 * reportDeviceInfo resends device info when its MD5 digest changed or a day has passed. Every
 * request sender is built with whatever urlService holds at that moment, and it stays null until
 * setUrlRequestService runs.
 */
package com.taobao.dp.service;

import android.content.Context;

import com.taobao.dp.bean.DeviceInfo;
import com.taobao.dp.client.IDeviceSecurity;
import com.taobao.dp.crypto.Base64Codec;
import com.taobao.dp.crypto.HashUtil;
import com.taobao.dp.crypto.SecurityCipher;
import com.taobao.dp.http.DefaultUrlRequestService;
import com.taobao.dp.http.HttpRequestSender;
import com.taobao.dp.http.IUrlRequestService;
import com.taobao.dp.http.RequestType;
import com.taobao.dp.util.ByteEncoder;
import com.taobao.dp.util.ChecksumUtil;
import com.taobao.dp.util.DeviceInfoSerializer;
import com.taobao.dp.util.JsonEncoder;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIdManager
{
  /**
   * Receives token changes and init result codes, and supplies the app name passed to every store
   * call and request sender.
   */
  IDeviceSecurity deviceSecurity;
  private Context context;
  /**
   * Package-visible so the listener classes can persist the uuid and the digest after a server
   * reply.
   */
  DeviceInfoStore store;
  private IUrlRequestService urlService;
  /**
   * Null or empty means no uuid yet; UuidInitThread reads it while holding this manager's lock.
   */
  String uuid;

  public DeviceIdManager(Context context, IDeviceSecurity deviceSecurity)
  {
    this.context = context;
    this.deviceSecurity = deviceSecurity;
    this.store = new DeviceInfoStore(context, deviceSecurity.getAppName());
  }

  /**
   * Called by the server listeners with the request type that produced the uuid. A REPORT or
   * REGISTER answer does not start another report, so a report reply can never trigger a further
   * report; a TOKEN answer does start one.
   */
  final synchronized void updateUuid(String requestType, String newUuid)
  {
    this.uuid = newUuid;
    // computeToken reads this.uuid, so the field must be assigned before the token is published.
    this.deviceSecurity.notifyDidChanged(computeToken());
    if ((!RequestType.REPORT.equals(requestType)) && (!RequestType.REGISTER.equals(requestType)))
      reportDeviceInfo();
  }

  private void saveUuid(String savedUuid)
  {
    this.store.saveUuidFallback(savedUuid, this.deviceSecurity.getAppName());
  }

  /**
   * Decrypts the stored token into the JSON body of a TOKEN request; UuidInitListener handles the
   * reply. Any failure in decrypting, parsing or sending falls back to a fresh registration.
   */
  final void fetchUuidByToken(String encryptedToken)
  {
    try
    {
      SecurityCipher.init();
      String decrypted = SecurityCipher.decrypt(encryptedToken);
      new HttpRequestSender(this.context, this.deviceSecurity.getAppName(), this.urlService, new UuidInitListener(this)).send(RequestType.TOKEN, new JSONObject(decrypted));
      return;
    }
    catch (Exception e)
    {
      registerDevice();
    }
  }

  final void reportDeviceInfo()
  {
    DeviceInfo info = this.store.loadDeviceInfo();
    // The field order fixes the digest, so changing it makes every stored digest mismatch once;
    // null fields join as "null" by string concatenation.
    String deviceString = info.getAid() + info.getOs() + info.getCpu() + info.getResolution() + info.getRam() + info.getStorage() + info.getImei() + info.getImsi() + info.getWifi() + info.getUtdid();
    HashUtil.init();
    // A null or empty digest skips reporting entirely.
    String digest = ByteEncoder.encode(HashUtil.digest(deviceString, "MD5"));
    if ((digest != null) && (!"".equals(digest)))
    {
      // 86400000 ms is 24 hours: a report stored 1 hour ago with the same digest is skipped, but a
      // changed digest is sent at once.
      long lastReport = this.store.loadTimestamp();
      // Reports at most once a day unless the device digest changed, and only once a uuid is known.
      if (((System.currentTimeMillis() - lastReport >= 86400000L) || (!digest.equals(this.store.loadDigest()))) && (this.uuid != null))
      {
        // Serialized and reparsed into a JSONObject so the uuid can be added to the request body.
        String json = JsonEncoder.encode(DeviceInfoSerializer.serialize(this.store.loadDeviceInfo()));
        try
        {
          JSONObject request = new JSONObject(json);
          request.put("uuid", this.uuid);
          // The digest rides with the listener and is saved only after a 200 reply, so a failed
          // report is retried on the next call.
          new HttpRequestSender(this.context, this.deviceSecurity.getAppName(), this.urlService, new UuidUploadListener(this, digest)).send(RequestType.REPORT, request);
        }
        catch (JSONException e)
        {
        }
      }
    }
  }

  /**
   * Sends the full device info without a uuid; FallbackUuidListener takes the uuid from the reply.
   */
  final void registerDevice()
  {
    try
    {
      String json = JsonEncoder.encode(DeviceInfoSerializer.serialize(this.store.loadDeviceInfo()));
      new HttpRequestSender(this.context, this.deviceSecurity.getAppName(), this.urlService, new FallbackUuidListener(this)).send(RequestType.REGISTER, new JSONObject(json));
      return;
    }
    catch (Exception e)
    {
    }
  }

  // Token: MD5 of the uuid, 7 bytes of the device MD5 and a checksum byte, encoded.
  public final String computeToken()
  {
    // Returns null when there is no uuid or any step throws.
    String token = null;
    try
    {
      if ((this.uuid != null) && (!"".equals(this.uuid)))
      {
        DeviceInfo info = this.store.loadDeviceInfo();
        // Uses fewer fields than the report digest: os, imsi, wifi and utdid are left out.
        String deviceString = info.getAid() + info.getCpu() + info.getResolution() + info.getRam() + info.getStorage() + info.getImei();
        HashUtil.init();
        byte[] uuidHash = HashUtil.digest(this.uuid, "MD5");
        HashUtil.init();
        byte[] deviceHash = HashUtil.digest(deviceString, "MD5");
        // Worked sizes: a 16-byte MD5 of the uuid plus 7 device-hash bytes gives 23 bytes, and the
        // checksum makes 24.
        byte[] combined = new byte[uuidHash.length + 7];
        System.arraycopy(uuidHash, 0, combined, 0, uuidHash.length);
        // Takes device-hash bytes at indices 4 to 10.
        System.arraycopy(deviceHash, 4, combined, uuidHash.length, 7);
        byte checksum = ChecksumUtil.checksum(combined);
        byte[] withChecksum = new byte[1 + combined.length];
        System.arraycopy(combined, 0, withChecksum, 0, combined.length);
        withChecksum[combined.length] = checksum;
        token = Base64Codec.encode(withChecksum);
      }
    }
    catch (Exception e)
    {
    }
    return token;
  }

  /**
   * Passing null installs a DefaultUrlRequestService instead.
   */
  public final void setUrlRequestService(IUrlRequestService service)
  {
    if (service != null)
    {
      this.urlService = service;
      return;
    }
    this.urlService = new DefaultUrlRequestService();
  }

  /**
   * Builds a JSON object holding the nick, the security token, an optional location and any wifi
   * and cell fields of the stored device info.
   */
  public final void collectExtraInfo(String nick)
  {
    try
    {
      JSONObject extraInfo = new JSONObject();
      extraInfo.put("nick", nick);
      extraInfo.put("did", this.deviceSecurity.getSecurityToken());
      try
      {
        // If either class is missing, or any reflective call fails, the inner catch drops only the
        // location and the remaining fields are still added.
        Class tbsUtilClass = Class.forName("com.taobao.tao.util.TBSUtil");
        Class locationInfoClass = Class.forName("android.taobao.locate.LocationInfo");
        Method getLongitude = locationInfoClass.getMethod("getLongitude", new Class[0]);
        Method getOffsetLongitude = locationInfoClass.getMethod("getOffsetLongitude", new Class[0]);
        Method getLatitude = locationInfoClass.getMethod("getLatitude", new Class[0]);
        Method getOffsetLatitude = locationInfoClass.getMethod("getOffsetLatitude", new Class[0]);
        if (tbsUtilClass != null)
        {
          Method getLocationInfo = tbsUtilClass.getDeclaredMethod("getLocationInfo", new Class[] { Context.class });
          if (getLocationInfo != null)
          {
            Object locationInfo = getLocationInfo.invoke(tbsUtilClass, new Object[] { this.context });
            if (locationInfo != null)
            {
              double longitude = ((Double)getLongitude.invoke(locationInfo, new Object[0])).doubleValue();
              // A NaN coordinate is replaced by its offset value; for example a NaN longitude with
              // an offset of 120.1 and a latitude of 30.2 gives "120.1,30.2".
              if (Double.isNaN(longitude))
                longitude = ((Double)getOffsetLongitude.invoke(locationInfo, new Object[0])).doubleValue();
              double latitude = ((Double)getLatitude.invoke(locationInfo, new Object[0])).doubleValue();
              if (Double.isNaN(latitude))
                latitude = ((Double)getOffsetLatitude.invoke(locationInfo, new Object[0])).doubleValue();
              String location = Double.toString(longitude) + "," + Double.toString(latitude);
              if ((location != null) && (location.length() > 0))
                extraInfo.put("location", location);
            }
          }
        }
      }
      catch (Exception e)
      {
      }
      DeviceInfo info = this.store.loadDeviceInfo();
      String bssid = info.getBssid();
      String ssid = info.getSsid();
      String providerName = info.getProvidername();
      String cellId = info.getCellId();
      // The length check also skips values of a single character.
      if ((bssid != null) && (bssid.length() > 1))
        extraInfo.put("bssid", bssid);
      if ((ssid != null) && (ssid.length() > 1))
        extraInfo.put("ssid", ssid);
      if ((providerName != null) && (providerName.length() > 1))
        extraInfo.put("providername", providerName);
      if ((cellId != null) && (cellId.length() > 1))
        extraInfo.put("cellId", cellId);
      return;
    }
    catch (JSONException e)
    {
    }
  }

  /**
   * Synchronized, so concurrent callers cannot both start a registration. If a stored uuid exists,
   * it publishes the token, reports 200 and refreshes the report in the background. Otherwise it
   * goes through the network path, whose listeners report the result code.
   */
  public final synchronized void initUuid()
  {
    if ((this.uuid != null) && (!"".equals(this.uuid)))
    {
      this.deviceSecurity.onInitFinished(200);
      return;
    }
    try
    {
      String storedUuid = this.store.loadUuid();
      if ((storedUuid != null) && (!"".equals(storedUuid)))
      {
        this.uuid = storedUuid;
        this.deviceSecurity.notifyDidChanged(computeToken());
        this.deviceSecurity.onInitFinished(200);
        // Runs reportDeviceInfo off the caller's thread.
        new InfoUploadThread(this).start();
        saveUuid(storedUuid);
        return;
      }
      String storedToken = this.store.loadToken();
      if ((storedToken != null) && (!"".equals(storedToken)))
        fetchUuidByToken(storedToken);
      else
        registerDevice();
    }
    catch (Exception e)
    {
      return;
    }
  }

  /**
   * Not synchronized itself; the network path runs in UuidInitThread, which takes the manager's
   * lock and checks the uuid again.
   */
  public final void initUuidAsync()
  {
    if ((this.uuid != null) && (!"".equals(this.uuid)))
    {
      this.deviceSecurity.onInitFinished(200);
      return;
    }
    try
    {
      String storedUuid = this.store.loadUuid();
      if ((storedUuid != null) && (!"".equals(storedUuid)))
      {
        this.uuid = storedUuid;
        this.deviceSecurity.notifyDidChanged(computeToken());
        this.deviceSecurity.onInitFinished(200);
        new InfoRefreshThread(this).start();
        saveUuid(storedUuid);
        return;
      }
      new UuidInitThread(this).start();
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }

  /**
   * After this, the next init call looks in the store again.
   */
  public final synchronized void clearUuid()
  {
    this.uuid = null;
  }
}
