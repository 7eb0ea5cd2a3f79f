/*
 * Holds build-wide settings that init reads from string and boolean resources and that static
 * getters serve. getChannel and getBuildId rerun init with the application instance when their
 * value is still empty. getRunMode reruns it when RUN_MODE is null. The boolean getters just
 * return fields, so they give the defaults until init has run. getTTid joins the channel with the
 * app version name and caches the result. getServerUrl reads a system property and does not depend
 * on init.
 */
package com.yunos.tv.appstore.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.util.SystemUtil;
import com.yunos.tv.as.lib.ALog;

public class Config {

    /**
     * Defaults in force before init: debug on, PRODUCTION, user tracking on, self-update off.
     */
    private static boolean debug  = true;
    private static RunMode RUN_MODE = RunMode.PRODUCTION;
    private static boolean enableUserTrack = true;
    private static boolean enableSelfUpdate;
    private static String buildId;
    private static String channel;
    private static String ttid;
    private final static String TAG = "AppMarketConfig";

    public static void init(Context ctx){

        // The channel is read from the ttid string resource. The ttid field itself is only built
        // later, in getTTid.
        channel = ctx.getString(R.string.ttid);
        debug = ctx.getResources().getBoolean(R.bool.isDebug);

        buildId = ctx.getString(R.string.buildId);
        String runMode = ctx.getString(R.string.runMode);

        // A runMode string that matches none of the three names leaves RUN_MODE at its previous
        // value, PRODUCTION by default.
        if ("PRODUCTION".equals(runMode))
            RUN_MODE = RunMode.PRODUCTION;
        else if("PREDEPLOY".equals(runMode)){
            RUN_MODE = RunMode.PREDEPLOY;
        }
        else if("DAILY".equals(runMode))
            RUN_MODE = RunMode.DAILY;


        enableUserTrack = ctx.getResources().getBoolean(R.bool.enableUserTrack);
        // User tracking can only be turned off in DAILY mode. In PREDEPLOY or PRODUCTION, a false
        // resource value is forced back to true.
        if (RUN_MODE != RunMode.DAILY && !enableUserTrack) {
            enableUserTrack = true; // If not DAILY, should use usertrack!
            Log.i(TAG,"enable usertack even if the config is false when RUN_MODE != DAILY");
        }

        enableSelfUpdate = ctx.getResources().getBoolean(R.bool.enableSelfUpdate);

        Log.i(TAG, "BuildID: "+buildId+" RunMode: "+RUN_MODE+" enableUserTrack: "+ enableUserTrack+" isDebug: "+debug+" enableSelfUpdate: "+ enableSelfUpdate);
    }

    public static String getChannel(){
        // An empty channel triggers a full init, which also reloads every other field from
        // resources.
        if (TextUtils.isEmpty(channel))
            init(ASApplication.getInstance());
        ALog.i(TAG, "AppMarketConfig.getTTid ttid="+channel);
        return channel;
    }

    public static String getTTid(){
        if (TextUtils.isEmpty(ttid)) {
            ttid = getChannel()+"@tvappmarket_android_"+changeVersionNameToTTid(SystemUtil.getVersionName());
        }
        ALog.i(TAG, "AppMarketConfig.getTTid ttid="+ttid);
        return ttid;
    }

    public static RunMode getRunMode(){
        if (RUN_MODE == null)
            init(ASApplication.getInstance());
        return RUN_MODE;
    }

    public static boolean isDebug(){
        return debug;
    }

    public static boolean isEnableUserTrack() {
        return enableUserTrack;
    }

    public static boolean isEnableSelfUpdate() {
        return enableSelfUpdate;
    }

    /**
     * Base URL (e.g. http://127.0.0.1:8765) of a server standing in for the backend, from the
     * system property appstore.server. Null when unset: the code's own URLs stand.
     */
    public static String getServerUrl(){
        String url = System.getProperty("appstore.server");
        return TextUtils.isEmpty(url) ? null : url;
    }

    public static String getBuildId(){
        if (TextUtils.isEmpty(buildId)) {
            init(ASApplication.getInstance());
        }
        return buildId;
    }

    /**
     * Only the last dot becomes an underscore. With no dot, lastIndexOf returns -1 and replace
     * throws, so the catch leaves "" as the result, as it is for an empty or null version.
     */
    private static String changeVersionNameToTTid(String version){
        String ttid = "";
        if (!TextUtils.isEmpty(version)) {
            try {
                int lastIndex = version.lastIndexOf(".");
                StringBuilder builder = new StringBuilder(version);
                builder.replace(lastIndex, lastIndex+1, "_");
                ttid = builder.toString();
                ALog.i(TAG, "changeVersionNameToTTid version=" + version + " lastIndex=" + lastIndex + " ttid=" + ttid);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return ttid;
    }


}
