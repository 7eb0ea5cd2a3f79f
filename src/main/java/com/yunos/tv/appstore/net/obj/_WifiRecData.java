/*
 * Wraps a list of recommended apps with a getter and a setter; setAppList replaces the list
 * reference, so passing null leaves appList null.
 */
package com.yunos.tv.appstore.net.obj;

import com.yunos.tv.as.lib.ValueUtil;

import java.util.ArrayList;
import java.util.List;

public class _WifiRecData extends BaseResult {
    public List<AppServerInfo> appList = new ArrayList<AppServerInfo>();

    public List<AppServerInfo> getAppList() {
        return appList;
    }

    public void setAppList(List<AppServerInfo> appList) {
        this.appList = appList;
    }

    @Override
    public String toString() {
        return ValueUtil.printBean(this, _WifiRecData.class);
    }
}
