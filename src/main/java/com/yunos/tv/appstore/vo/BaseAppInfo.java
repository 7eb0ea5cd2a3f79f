/*
 * Base value object for an app, identified by its package name: equals and hashCode use only that
 * name, so two objects with the same package are equal whatever their other fields, while sorting
 * uses a coefficient that subclasses override. The default coefficient is 0, so plain instances
 * all compare as equal in order.
 */
package com.yunos.tv.appstore.vo;

import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppTypeEnum;

/**
 * 应用信息基类: one app, found by its package name.
 */
public class BaseAppInfo implements Comparable<BaseAppInfo> {

    protected String packageName;

    protected String name;

    /**
     * Starts as UNKNOWN rather than null, so readers can compare it without a null check.
     */
    protected AppStatusEnum status = AppStatusEnum.UNKNOWN;

    protected AppTypeEnum type;

    protected int versionCode;

    protected String versionName;

    /**
     * The package name is fixed at construction; this class has no setter for it, which keeps
     * hashCode stable while the object sits in a hash set.
     */
    public BaseAppInfo(String pkName) {
        this.packageName = pkName;
    }

    /**
     * Same value as getPackageName.
     */
    public String getPkName() {
        return packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AppStatusEnum getStatus() {
        return status;
    }

    public void setStatus(AppStatusEnum status) {
        this.status = status;
    }

    public AppTypeEnum getType() {
        return type;
    }

    public void setType(AppTypeEnum type) {
        this.type = type;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * 排序系数
     */
    protected long getSorCoef() {
        return 0;
    }

    /**
     * Smaller sort coefficient first.
     */
    @Override
    public int compareTo(BaseAppInfo another) {
        long a = getSorCoef(), b = another.getSorCoef();
        // Explicit comparison instead of casting a long difference to int: coefficients 5 and 9
        // give -1, equal ones 0.
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseAppInfo)) {
            return false;
        }
        String other = ((BaseAppInfo) o).packageName;
        // Two null package names count as equal; instances of different subclasses with the same
        // package are equal too.
        return packageName == null ? other == null : packageName.equals(other);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
