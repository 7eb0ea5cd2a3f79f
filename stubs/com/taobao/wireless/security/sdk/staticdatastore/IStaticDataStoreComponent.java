/*
 * Stand-in for the security guard SDK (outside code, not served by any registry): its static data
 * store of app keys and extra data.
 */
package com.taobao.wireless.security.sdk.staticdatastore;

public interface IStaticDataStoreComponent {

    String getAppKeyByIndex(int index);

    String getExtraData(String key);
}
