/*
 * Holds one search response: the matching apps in appList plus appCount, printed field by field
 * through ValueUtil.printBean.
 */
package com.yunos.tv.appstore.net.obj;

import com.yunos.tv.as.lib.ValueUtil;

import java.util.ArrayList;

public class _SearchData extends BaseResult {
    public ArrayList<AppServerInfo> appList = new ArrayList<>();
    public int appCount;

    @Override
    public String toString() {
        return ValueUtil.printBean(this, _SearchData.class);
    }
}
