/*
 * Handles the recinstall request for one package. If a finished APK already exists it is installed
 * from local storage; otherwise a download is started. App details come first from the cached
 * recommendation list and, failing that, from a server detail request. With neither, only an
 * existing local file can be installed.
 */
package com.yunos.tv.appstore.wifi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.util.AppOperator;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.net.DataTasks;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.net.obj.BaseResponse;
import com.yunos.tv.appstore.net.obj.ResponseWrapper;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.as.lib.StringUtil;

import java.io.File;

public class _InstallProcessor implements IProcessor {
	
    public CommonResponse process(String pkName) {
        NanoHTTPD.logd("_InstallProcessor.process pkName-" + pkName);
        CommonResponse response = new CommonResponse();
        boolean result = doInstall(pkName);
        // False covers two cases: an unknown package with no local file, and a local file the
        // package manager cannot parse.
        if (!result) {
            response.success = false;
            response.code = CODE_NO_APP;
            response.msg = StringUtil.encodeUTF8("抱歉，应用不存在!");
            response.data = "noapp";
        }  
        return response;
    }

	private boolean doInstall(String pkName) {
		boolean result = false;
		_DetailData detailData;
		String filePath = DownloadHelper.getCompleteApkFileUrl(pkName);
		// "none" from DownloadHelper means there is no completed file; below, null in filePath
		// means a download is needed.
		if (TextUtils.equals("none", filePath)) {
		    filePath = null;
		}
		
		// The labeled block lets a match in the cached list break out past the server detail
		// request.
		lookup: {
		    if (_RecListProcessor.mRecList != null && _RecListProcessor.mRecList.size() > 0) {
                for (AppServerInfo info : _RecListProcessor.mRecList) {
                    if (TextUtils.equals(pkName,info.packageName)) {
                        NanoHTTPD.logd("_InstallProcessor.doInstall from mRecList-" + info);
                        if (filePath == null) {
                            // The download uses the cached entry's own URL, version and sha1 for
                            // the matched package.
                            this.doDownload(info.packageName,info.apkUrl,info.verNumber,info.appVersion,info.appName,info.appIcon,
                                    info.appSize,info.sha1,"");
                            result =  true;
                        } else {
                            result = doInstallLocakApk(filePath,info.appName);
                        }
                        break  lookup;
                    }
                }
            }
            detailData = requestDetail(pkName);
            NanoHTTPD.logd("_InstallProcessor.doInstall from detail-" + detailData);
            if (detailData != null) {
                if (filePath == null) {
                    // appVersionNumber must parse as an int here, or parseInt throws
                    // NumberFormatException.
                    this.doDownload(detailData.packageName,detailData.apkUrl,Integer.parseInt(detailData.appVersionNumber),detailData.appVersion,detailData.appName,detailData.appIcon,
                            detailData.appSize,detailData.sha1,"");
                    result = true;
                } else {
                    result = doInstallLocakApk(filePath,detailData.appName);
                }
            } else {
                // Without details a local file can still be installed, taking its label from the
                // APK itself.
                if (filePath != null) {
                    result = doInstallLocakApk(filePath, null);
                } else {
                    result = false;
                }
            }
		}
		return result;
	}

    private void doDownload(String packageName, String apkUrl, int verCode, String verName,
            String appName, String iconUrl, String size, String md5, String catCode) {
        // Tags both source arguments as "wifi".
        DownloadHelper.downloadApk(packageName, apkUrl, verCode, verName, appName, iconUrl, size, md5, catCode, "wifi", "wifi");
    }

	/**
	 * Returns the parsed detail only when the detail request succeeds, otherwise null.
	 */
	public static _DetailData requestDetail(String pkName) {
	    _DetailData resultObj = null;
	    DataTasks.DetailTask task = new DataTasks.DetailTask(null, pkName ,null); 
	    BaseResponse<ResponseWrapper> br = task.doRequest();
	    if (task.success(br)) {
	        String result = br.getData().result;
	        resultObj = task.parseResult(result);
	    }
	    return resultObj;
	}
	
	/**
	 * Returns true once a regular-file APK that the package manager can parse has been passed to
	 * AppOperator.install. Returns false when the file is missing, is not a regular file, or
	 * cannot be parsed. A null name falls back to the label read from the archive.
	 */
	public static boolean doInstallLocakApk(String path,String name) {
        NanoHTTPD.logd("doInstallLocakApk from local -" + path + " , name-" + name);
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            PackageManager pm = ASApplication.getInstance().getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String s;
                if (name == null) {
                    s = pm.getApplicationLabel(pi.applicationInfo).toString();
                } else {
                    s = name;
                }
                AppOperator.install(path, pi.packageName, s, "wifi", "wifi");
                return true;
            } else {
                return false;
            } 
        } else {
            return false;
        }
	}
}
