/*
 * Server result for one category page: background, left and right images, category icon, id, title
 * and type, an app count and the apps themselves.
 */
package com.yunos.tv.appstore.net.obj;

import com.yunos.tv.as.lib.ValueUtil;

import java.util.ArrayList;
import java.util.List;

public class _CatListData extends BaseResult {

    public String backgroundImage;

    public String leftImage;

    public String rightImage;

    public String catIcon;

    public int appCount;

    public String catId;

    /*大图标title*/
    public String catTitle;

    public int catType;


    public List<AppServerInfo> appList = new ArrayList<AppServerInfo>();


    @Override
    public String toString() {
        return ValueUtil.printBean(this, _CatListData.class);
    }


}
