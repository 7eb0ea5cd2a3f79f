/*
 * Runs reportDeviceInfo on its own thread for initUuidAsync, so the hashing and the request stay
 * off the caller.
 */
package com.taobao.dp.service;

final class InfoRefreshThread extends Thread
{
  private DeviceIdManager manager;

  InfoRefreshThread(DeviceIdManager manager)
  {
    this.manager = manager;
  }

  public final void run()
  {
    this.manager.reportDeviceInfo();
  }
}
