/*
 * Wraps the TBS statistics library for page visits, control clicks, install, update and uninstall
 * events, search keywords, and failure reports. init sets the key, channel and crash handling, and
 * the other calls send to TBS afterwards. Every method except upLoad returns early when the static
 * enable flag is false. Page names come from DynamticPageName when the activity implements it,
 * otherwise from the class's simple name. Clicks and the reported events carry the device uuid.
 */
package com.yunos.tv.appstore.util;

import android.app.Activity;
import android.content.Context;

import com.taobao.statistic.Arg;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;
import com.yunos.tv.appstore.business.util.SystemUtil;
import com.yunos.tv.appstore.config.Config;
import com.yunos.tv.appstore.net.SecurityBox;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.lib.ValueUtil;

import java.util.Properties;

/**
 * @description 用户统计工具类
 */
public class UserTrackHelper {

	/** 是否开启统计* */
	public static boolean USERTRACK_ENABLE = true;

	public static final String FROM_PAGE = "page";
	public static final String FROM_WIFI = "wifi";
	/**
	 * Returns the argument unchanged, so caught crashes are reported with no extra data.
	 */
	static TBS.CrashHandler.OnCrashCaughtListener mOnCrashCaughtListener = new TBS.CrashHandler.OnCrashCaughtListener() {

		@Override
		public Arg OnCrashCaught(Thread thread, Throwable ex, Arg arg) {
			return arg;
		}
	};

	/**
	 * 设置用户统计是否有效
	 * @param enable
	 */
	public static void setEnable(boolean enable) {
		// Affects only later calls; turning it off after init does not uninitialize TBS.
		USERTRACK_ENABLE = enable;
	}

	/**
	 * 初始化
	 * @param context
	 */
	public static void init(Context context) {
		if (USERTRACK_ENABLE) {
			TBS.setEnvironment(context);
			// The app key comes from SecurityBox and the channel from the config ttid.
			String appKey = SecurityBox.getAppMtopKey(context, false);
			ALog.v("UserTacker", "Appkey:" + appKey);
			TBS.setKey(appKey, "<APP_SECRET>");
			TBS.turnOnSecuritySDKSupport();
			TBS.setChannel(Config.getTTid());
			TBS.init();
			TBS.CrashHandler.setOnCrashCaughtListener(mOnCrashCaughtListener);
			TBS.CrashHandler.setSubmitToSystemFlag();
			// In debug builds the crash handler is turned off and TBS debug mode is turned on.
			if (Config.isDebug()) {
				TBS.CrashHandler.turnOff();
				TBS.turnDebug();
			}
		}
	}

	/**
	 * 卸载
	 */
	public static void uninit() {
		if (USERTRACK_ENABLE) {
			TBS.uninit();
		}
	}

	/**
	 * Lets an activity give its own page name instead of the one derived from its class. enter,
	 * leave and updatePageProperties all check for it.
	 */
	public interface DynamticPageName {
		public String getDynamicPageName();
	}

	/**
	 * 进入页面
	 * @param activity　进入页面的ACTIVITY
	 */
	public static void enter(Activity activity) {
		if (USERTRACK_ENABLE) {
			String pageName = null;
			if (activity instanceof DynamticPageName)
				pageName = ((DynamticPageName) activity).getDynamicPageName();
			else {
				pageName = getSimpleActivityName(activity);
			}
			// The same name is passed as both arguments.
			TBS.Page.enterWithPageName(pageName, pageName);
		}
	}

	/**
	 * 离开页面
	 * @param activity 离开页面的ACTIVITY
	 */
	public static void leave(Activity activity) {
		if (USERTRACK_ENABLE) {
			String pageName = null;
			if (activity instanceof DynamticPageName)
				pageName = ((DynamticPageName) activity).getDynamicPageName();
			else {
				// The name is worked out again here, so it matches the one given to enter only if
				// it resolves to the same value both times.
				pageName = getSimpleActivityName(activity);
			}
			TBS.Page.leave(pageName);
		}
	}

	/**
	 * 数据上传
	 */
	public static void upLoad() {
		// Not gated by the enable flag, so it runs even when tracking is off.
		TBS.Adv.forceUpload();
	}

	/**
	 * 控件点击
	 * @param ct 控件类型
	 * @param pageName　当前页面名称
	 * @param arg 参数说明
	 * @return 无
	 */
	public static void ctrlClicked(CT ct, String pageName, String... arg) {
		if (!USERTRACK_ENABLE) {
			return;
		}
		// A blank page name is not reported.
		if (StringUtil.isBlank(pageName)) {
			return;
		}

		// add uuid to all ut log
		String uuid = SystemUtil.getUuid();
		String[] newArg = arg;
		// For example, arg {"a=1"} with uuid "u" becomes {"a=1", "uuid=u"}. A blank uuid leaves
		// arg as it is.
		if (!StringUtil.isBlank(uuid)) {
			newArg = new String[arg.length + 1];
			System.arraycopy(arg, 0, newArg, 0, arg.length);
			newArg[arg.length] = "uuid=" + uuid;
		}

		TBS.Adv.ctrlClicked(ct, pageName, newArg);
	}

	/**
	 * 应用安装成功的上传
	 * @param packageName 包名
	 * @param appName 应用名称
	 * @param from 来源
	 * @param way 渠道 ： 下载安装，装机预装等
	 * @return 无
	 */
	public static void install(String packageName, String appName, String from, String way) {
		if (USERTRACK_ENABLE) {
			Properties properties = new Properties();
			// add device id
			ValueUtil.putPropertiesIfNotNull(properties, "uuid", SystemUtil.getUuid());
			ValueUtil.putPropertiesIfNotNull(properties, "apkname", packageName);
			ValueUtil.putPropertiesIfNotNull(properties, "appname", appName);
			ValueUtil.putPropertiesIfNotNull(properties, "from", from);
			ValueUtil.putPropertiesIfNotNull(properties, "way", way);
			TBS.Ext.commitEvent("app_install", properties);
		}
	}

	/**
	 * 应用更新成功的上传
	 * @param packageName 软件包名称
	 * @param appName 应用程序名称
	 * @param from 来源
	 * @return 无
	 */
	public static void update(String packageName, String appName, String from) {
		if (USERTRACK_ENABLE) {
			Properties properties = new Properties();
			// Same fields as install except "way", committed as "app_update".
			ValueUtil.putPropertiesIfNotNull(properties, "uuid", SystemUtil.getUuid());
			ValueUtil.putPropertiesIfNotNull(properties, "apkname", packageName);
			ValueUtil.putPropertiesIfNotNull(properties, "appname", appName);
			ValueUtil.putPropertiesIfNotNull(properties, "from", from);
			TBS.Ext.commitEvent("app_update", properties);
		}
	}

	/**
	 * 应用卸载成功的上传
	 * @param packageName 包名
	 * @param appName　应用名称
	 * @return 无
	 */
	public static void uninstall(String packageName, String appName) {
		if (USERTRACK_ENABLE) {
			Properties properties = new Properties();
			ValueUtil.putPropertiesIfNotNull(properties, "uuid", SystemUtil.getUuid());
			ValueUtil.putPropertiesIfNotNull(properties, "apkname", packageName);
			ValueUtil.putPropertiesIfNotNull(properties, "appname", appName);

			// Uninstalls are reported under the event name "app_unload".
			TBS.Ext.commitEvent("app_unload", properties);
		}
	}

	/**
	 * 搜索数据统计
	 * @param keyWord 　关键字
	 * @return 无
	 */
	public static void doSearch(String keyWord) {
		if (!USERTRACK_ENABLE) {
			return;
		}
		if (StringUtil.isBlank(keyWord)) {
			return;
		}
		// Reported under the category "app"; a blank keyword was skipped above.
		TBS.Network.searchKeyword("app", keyWord);
	}

	/**
	 * 上报：云端请求接口失败
	 */
	public static void onRequestFailed(String rquestName, String params, String reason) {
		if (USERTRACK_ENABLE) {
			Properties properties = new Properties();
			// Reports which cloud request failed, with its parameters and the reason.
			ValueUtil.putPropertiesIfNotNull(properties, "uuid", SystemUtil.getUuid());
			ValueUtil.putPropertiesIfNotNull(properties, "requestName", rquestName);
			ValueUtil.putPropertiesIfNotNull(properties, "params", params);
			ValueUtil.putPropertiesIfNotNull(properties, "reason", reason);

			TBS.Ext.commitEvent("requestFailed", properties);
		}
	}

	/**
	 * 安装失败上报
	 * @param packageName 包名
	 * @param result 结果
	 * @param apkUrl 路径
	 * @param localUri 本地路径
	 * @return 无
	 */
	public static void onInstallFailed(String packageName, String result, String apkUrl, String localUri) {
		if (USERTRACK_ENABLE) {
			Properties properties = new Properties();
			// Carries both the remote apk URL and the local file path of the failed install.
			ValueUtil.putPropertiesIfNotNull(properties, "uuid", SystemUtil.getUuid());
			ValueUtil.putPropertiesIfNotNull(properties, "packageName", packageName);
			ValueUtil.putPropertiesIfNotNull(properties, "result", result);
			ValueUtil.putPropertiesIfNotNull(properties, "apkUrl", apkUrl);
			ValueUtil.putPropertiesIfNotNull(properties, "localUri", localUri);

			TBS.Ext.commitEvent("installFailed", properties);
		}
	}

	/**
	 * 下载失败上报
	 * @param packageName 包 名
	 * @param reson 原因
	 * @param apkUrl 路径
	 * @param fileKey 文件关键字
	 * @return 无
	 */
	public static void onDownloadFailed(String packageName, String reson, String apkUrl, String fileKey) {
		if (USERTRACK_ENABLE) {
			Properties properties = new Properties();
			// The reason is sent under the key "reson", and the backend reads the keys exactly as
			// written.
			ValueUtil.putPropertiesIfNotNull(properties, "uuid", SystemUtil.getUuid());
			ValueUtil.putPropertiesIfNotNull(properties, "packageName", packageName);
			ValueUtil.putPropertiesIfNotNull(properties, "reson", reson);
			ValueUtil.putPropertiesIfNotNull(properties, "apkUrl", apkUrl);
			ValueUtil.putPropertiesIfNotNull(properties, "fileKey", fileKey);

			TBS.Ext.commitEvent("downloadFailed", properties);
		}
	}

	/**
	 * 更新页面属性
	 * @param activity 页面ACTIVITY
	 * @param properties 属性值
	 * @return 无
	 */
	public static void updatePageProperties(Activity activity, Properties properties) {
		if (USERTRACK_ENABLE) {
			// The uuid is put into the caller's own properties object, so that object is changed
			// as well as sent.
			ValueUtil.putPropertiesIfNotNull(properties, "uuid", SystemUtil.getUuid());

			String pageName = null;
			if (activity instanceof DynamticPageName) {
				pageName = ((DynamticPageName) activity).getDynamicPageName();
			} else {
				pageName = getSimpleActivityName(activity);
			}

			TBS.Page.updatePageProperties(pageName, properties);
		}
	}

	/**
	 * 获取ACTIVITY的类名
	 * @param activity 位置
	 * @return 类名
	 */
	public static String getSimpleActivityName(Activity activity) {
		// The check ignores case, and 8 is the length of "activity". For example, "DetailActivity"
		// gives "Detail", and a class named just "Activity" gives an empty string.
		String name = activity.getClass().getSimpleName();
		if (name.toLowerCase().endsWith("activity")) {
			name = name.substring(0, name.length() - 8);
		}
		return name;
	}
}
