/*
 * Static helpers that report facts about the running app and device: SD card presence, the cloud
 * UUID, the store's own version from the package manager, screen metrics and a local IPv4 address.
 * Both version getters go through one private package query and fall back to 0 or an empty string
 * when the package cannot be found. The two contact getters return empty strings.
 */
package com.yunos.tv.appstore.business.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.as.lib.FileUtil;
import com.yunos.tvtaobao.uuid.CloudUUID;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 系统信息
 */
public class SystemUtil {

    public static boolean hasSdcard() {
        return FileUtil.hasSdcard();
    }

    public static String getUuid() {
        return CloudUUID.getCloudUUID();
    }

    /**
     * Queries the package manager for this app's own package with no extra flags;
     * NameNotFoundException yields null, which both version getters turn into a default.
     */
    private static PackageInfo getPackageInfo() {
        try {
            ASApplication app = ASApplication.getInstance();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // A failed lookup gives 0, so SelfUpdate treats any server version above 0 as newer.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return ASApplication.getContext().getResources().getDisplayMetrics();
    }

    /**
     * first non-loopback IPv4 address, null if none
     */
    public static String getLocalIpAddress() {
        try {
            // Walks the interfaces and their addresses in the order the system lists them and
            // returns the first address that is IPv4 and not loopback; an IPv6 address on the
            // first interface is skipped, not returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // no address
        }
        return null;
    }

    public static String getConactEmail() {
        return "";
    }

    public static String getConactWeiXin() {
        return "";
    }
}
