/*
 * Holds one ranking list: its rankType, the backgroundImage and prospectImage strings, and its
 * apps in appList, printed through ValueUtil.printBean.
 */
package com.yunos.tv.appstore.net.obj;

import com.yunos.tv.as.lib.ValueUtil;

import java.util.ArrayList;
import java.util.List;

public class _TopListData extends BaseResult {
    public String backgroundImage;
    public String prospectImage;
    public String rankType;

    public List<AppServerInfo> appList = new ArrayList<AppServerInfo>();

    @Override
    public String toString() {
        return ValueUtil.printBean(this, _TopListData.class);
    }
}
