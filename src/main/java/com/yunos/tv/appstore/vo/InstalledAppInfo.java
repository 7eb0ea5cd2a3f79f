/*
 * Installed app with the store's extra data, icon URL, category code and name, and peripherals
 * text, on top of the install time, size and system flag of NativeAppInfo. Only the icon URL has a
 * getter here.
 */
package com.yunos.tv.appstore.vo;

/**
 * 已安装应用, with what the store holds about it (icon, category).
 */
public class InstalledAppInfo extends NativeAppInfo {

    private String iconUrl;

    private String catCode;

    private String catName;

    private String peripherals;

    public InstalledAppInfo(String pkName) {
        super(pkName);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setCatCode(String catCode) {
        this.catCode = catCode;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public void setPeripherals(String peripherals) {
        this.peripherals = peripherals;
    }
}
