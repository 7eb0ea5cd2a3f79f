/*
 * Server result holding the apps of an update check; toString prints that list after a fixed
 * label.
 */
package com.yunos.tv.appstore.net.obj;

import java.util.ArrayList;
import java.util.List;

public class _CheckUpdateData extends BaseResult {
    public List<AppServerInfo> appList = new ArrayList<AppServerInfo>();


    @Override
    public String toString() {
        return "_CheckUpdateData:" + this.appList;
    }


}
