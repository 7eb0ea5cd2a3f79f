/*
 * Does the network part of initUuidAsync on a separate thread. It holds the manager's lock and
 * rechecks the uuid, so a uuid set meanwhile just reports 200. Otherwise it exchanges a stored
 * token or registers the device.
 */
package com.taobao.dp.service;

final class UuidInitThread extends Thread
{
  private DeviceIdManager manager;

  UuidInitThread(DeviceIdManager manager)
  {
    this.manager = manager;
  }

  public final void run()
  {
    // Locks the same monitor as the synchronized methods of the manager, so this cannot overlap
    // initUuid or updateUuid.
    synchronized (this.manager)
    {
      if ((this.manager.uuid != null) && (!"".equals(this.manager.uuid)))
      {
        this.manager.deviceSecurity.onInitFinished(200);
      }
      else
      {
        String storedToken = this.manager.store.loadToken();
        if ((storedToken != null) && (!"".equals(storedToken)))
          this.manager.fetchUuidByToken(storedToken);
        else
          this.manager.registerDevice();
      }
    }
  }
}
