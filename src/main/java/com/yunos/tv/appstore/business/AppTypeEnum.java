/*
 * Lists the app categories, each with a numeric code, a display label and a lowercase key. A
 * static table built at class load maps codes back to constants.
 */
package com.yunos.tv.appstore.business;

import android.util.SparseArray;

/**
 * 应用类型：app、game、cloud、all
 */
public enum AppTypeEnum {
    APP(0, "应用", "app"),
    GAME(1, "游戏", "game"),
    CLOUD(2, "云应用", "cloud"),
    ALL(3, "全部", "all"),
    ;

    /**
     * This table is filled in the static block below, which runs after all constants exist. It is
     * keyed by getCode().
     */
    private static SparseArray<AppTypeEnum> pool = new SparseArray<AppTypeEnum>();// 数据缓存池

    static {
        for (AppTypeEnum each : values()) {
            pool.put(each.getCode(), each);
        }
    }

    private int mCode;
    private String mType;
    private String mTypeCode;

    AppTypeEnum(int code, String type, String typeCode) {
        this.mCode = code;
        this.mType = type;
        this.mTypeCode = typeCode;
    }

    public int getCode() {
        return this.mCode;
    }

    public String getTypeCode() {
        return this.mTypeCode;
    }

    public String getType() {
        return this.mType;
    }

    @Override
    public String toString() {
        return this.mType;
    }

    public static AppTypeEnum getByCode(int type) {
        // Unknown codes fall back to APP, so the result is never null. For example, getByCode(7)
        // returns APP.
        AppTypeEnum appType = pool.get(type);
        if (appType == null) {
            appType = AppTypeEnum.APP;
        }
        return appType;
    }
}
