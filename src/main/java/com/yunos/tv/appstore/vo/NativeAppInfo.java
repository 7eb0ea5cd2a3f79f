/*
 * App installed on the device, with install time, size and a system flag; its sort coefficient is
 * the install time, so an ascending sort puts the earliest install first.
 */
package com.yunos.tv.appstore.vo;

import com.yunos.tv.as.lib.ValueUtil;

/**
 * 本机已安装的应用
 */
public class NativeAppInfo extends BaseAppInfo {

    private long installTime;

    private long size;

    private String sizeString;

    private boolean system;

    public NativeAppInfo(String pkName) {
        super(pkName);
    }

    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The set text, else the size in M.
     */
    public String getSizeString() {
        // An explicit text wins; otherwise the long size is formatted by ValueUtil.parseK2M on
        // each call, so later setSize calls show up unless a text was set.
        return sizeString != null ? sizeString : ValueUtil.parseK2M(size);
    }

    public void setSizeString(String sizeString) {
        this.sizeString = sizeString;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    @Override
    protected long getSorCoef() {
        return installTime;
    }
}
