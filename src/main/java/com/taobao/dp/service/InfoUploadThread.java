/*
 * Runs reportDeviceInfo on its own thread for initUuid once a stored uuid has been restored.
 */
package com.taobao.dp.service;

final class InfoUploadThread extends Thread
{
  private DeviceIdManager manager;

  InfoUploadThread(DeviceIdManager manager)
  {
    this.manager = manager;
  }

  public final void run()
  {
    this.manager.reportDeviceInfo();
  }
}
