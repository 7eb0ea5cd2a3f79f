/*
 * Plain value object holding an app's package name, its peripherals string and a buy key as public
 * fields; toString prints them through ValueUtil.printBean.
 */
package com.yunos.tv.appstore.vo;

import com.yunos.tv.as.lib.ValueUtil;

/**
 * 应用外设信息
 *
 */
public class AppPeripheralsInfo {

    /**
     * 应用包名
     */
    public String packageName;

    /**
     * 应用使用的外设
     */
    public String peripherals;

    /**
     * 购买秘钥
     */
    public String buyKey;

    /* (non-Javadoc)
     *
     * @see java.lang.Object#toString() */
    @Override
    public String toString() {
        return ValueUtil.printBean(this, AppPeripheralsInfo.class);
    }
}
