/*
 * Server result for one app's detail page: the app's own fields, all kept as text including
 * appScore and appSize, plus lists of recommended apps, screenshots and peripherals.
 */
package com.yunos.tv.appstore.net.obj;

import com.yunos.tv.as.lib.ValueUtil;

import java.util.ArrayList;

public class _DetailData extends BaseResult {

    public String apkUrl;

    public String appDesc;

    public String appIcon;

    public String appId;

    public String appName;

    public String appScore;

    public String appSize;

    public String appTag;

    public String appVersion;

    public String appVersionNumber;

    public String developer;

    public String downloadTimes;

    public String packageName;

    public String sha1;

    /**
     * All three lists start empty rather than null, so an object whose lists are never assigned
     * still iterates without a null check.
     */
    public ArrayList<AppServerInfo> recommendAppList = new ArrayList<AppServerInfo>();

    public ArrayList<ScreenShot> sceenShotList = new ArrayList<ScreenShot>();

    public ArrayList<Peripheral> peripheralList = new ArrayList<Peripheral>();

    /**
     * Screenshot entry; unlike the outer class, it holds appId as an int.
     */
    public class ScreenShot {

        public int appId;

        public int resType;

        public String imageUrl;

        public String preResAddr;

        public String targetResAddr;

        @Override
        public String toString() {
            return ValueUtil.printBean(this, ScreenShot.class);
        }

    }

    /**
     * Peripheral entry with a label, a name and an icon2ndEdition value.
     */
    public class Peripheral {


        public String label;

        public String icon2ndEdition;

        public String name;

        @Override
        public String toString() {
            return ValueUtil.printBean(this, Peripheral.class);
        }

    }

    @Override
    public String toString() {
        return ValueUtil.printBean(this, _DetailData.class);
    }
}
