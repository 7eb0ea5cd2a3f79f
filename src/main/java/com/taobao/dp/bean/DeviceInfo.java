/*
 * Plain final data holder of fourteen string fields with public accessors. It does no validation
 * or conversion, so each value is stored exactly as given, numeric-looking values such as ram and
 * storage keep whatever format the caller used, and any field never assigned reads as null.
 */
package com.taobao.dp.bean;

/**
 * The device fields sent to the device id service; DeviceInfoStore fills them in.
 */
public final class DeviceInfo
{
  private String aid;
  private String os;
  private String cpu;
  private String resolution;
  private String ram;
  private String storage;
  private String imei;
  private String imsi;
  private String wifi;
  private String utdid;
  private String bssid;
  private String ssid;
  private String providername;
  private String cellId;

  /**
   * Accessors are direct field reads and writes; since String is immutable, handing out the stored
   * references cannot change this object.
   */
  public final String getAid() { return this.aid; }
  public final void setAid(String aid) { this.aid = aid; }
  public final String getOs() { return this.os; }
  public final void setOs(String os) { this.os = os; }
  public final String getCpu() { return this.cpu; }
  public final void setCpu(String cpu) { this.cpu = cpu; }
  public final String getResolution() { return this.resolution; }
  public final void setResolution(String resolution) { this.resolution = resolution; }
  public final String getRam() { return this.ram; }
  public final void setRam(String ram) { this.ram = ram; }
  public final String getStorage() { return this.storage; }
  public final void setStorage(String storage) { this.storage = storage; }
  public final String getImei() { return this.imei; }
  public final void setImei(String imei) { this.imei = imei; }
  public final String getImsi() { return this.imsi; }
  public final void setImsi(String imsi) { this.imsi = imsi; }
  public final String getWifi() { return this.wifi; }
  public final void setWifi(String wifi) { this.wifi = wifi; }
  public final String getUtdid() { return this.utdid; }
  public final String getBssid() { return this.bssid; }
  public final void setBssid(String bssid) { this.bssid = bssid; }
  public final String getSsid() { return this.ssid; }
  public final void setSsid(String ssid) { this.ssid = ssid; }
  public final String getProvidername() { return this.providername; }
  public final void setProvidername(String providername) { this.providername = providername; }
  public final String getCellId() { return this.cellId; }
}
