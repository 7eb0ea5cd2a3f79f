/*
 * Server result for a list of apps under one heading, adding a type, category icon, title and code
 * to BaseResult.
 */
package com.yunos.tv.appstore.net.obj;

import java.util.ArrayList;
import java.util.List;

public class _AllListData extends BaseResult {

    public String type;

    /*大图标id*/
    public String catIcon;

    /*大图标title*/
    public String catTitle;

    public int catCode;

    public List<AppServerInfo> appList = new ArrayList<AppServerInfo>();

}
