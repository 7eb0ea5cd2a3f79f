/*
 * Answers the appstatus request by reporting a download or install state and a progress percentage
 * for each package in a comma-separated list. States are tested in priority order: a finished
 * download file outranks an active download, a queued one, and an installed copy.
 */
package com.yunos.tv.appstore.wifi;

import android.text.TextUtils;

import com.yunos.tv.appstore.business.AppInfoManager;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.as.lib.StringUtil;

import java.util.ArrayList;

public class _AppStatusProcessor implements IProcessor {
	
	public static final String STATUS_DOWNLOAD_WATI = "wait";
	public static final String STATUS_NORMAL = "normal";
	public static final String STATUS_DOWNLOADED = "downloaded";
	public static final String STATUS_INSTALLED = "installed";
	public static final String STATUS_PROGRESS = "progress";
	
	public CommonResponse process(String packages) {
	    CommonResponse response = new CommonResponse();
	    NanoHTTPD.logd("AppStatusProcessor.process packages-" + packages);
	    if (StringUtil.isBlank(packages)) {
	        response.success = false;
	        response.code = CODE_PARAMS_EMPTY;
	        response.msg = StringUtil.encodeUTF8("参数不能为空");
	        response.data = "packages is empty";
	    } else {
	        // split drops trailing empty strings, so packages="," passes the blank check but gives
	        // an empty array. That lands in the else branch with code 2003 and no msg.
	        String[] pks = packages.split(",");
	        if (pks != null && pks.length > 0) {
        		ArrayList<StatusInfo> resList = getStatus(pks);
        		response.data = resList;
        		NanoHTTPD.logd("AppStatusProcessor.process response-" + response);
	        } else {
	            response.success = false;
                response.code = CODE_PARAMS_EMPTY;
                response.data = "packages is empty";
	        }
	    }    
		return response;
	}
		
	private ArrayList<StatusInfo> getStatus(String[] pks) {
		ArrayList<StatusInfo> result = new ArrayList<StatusInfo>();
		String pkName;
		StatusInfo status;
		String filePath;
		for (int i = 0; i < pks.length; i++) {
			pkName = pks[i];
			status = new StatusInfo(pkName);
			filePath = DownloadHelper.getCompleteApkFileUrl(pkName);
			// DownloadHelper signals no completed file with the string "none". Any other value
			// means the APK is ready, which is reported as progress 100.
			if (!TextUtils.equals("none", filePath)) {
				status.status = STATUS_DOWNLOADED;
				status.progress = 100;
				result.add(status);
			} else if (DownloadHelper.isDownloadingCurrent(pkName)) {
				status.status = STATUS_PROGRESS;
				status.progress = AppStatusManager.getProgress(pkName);
				// A negative progress from AppStatusManager is reported as 0.
				status.progress = status.progress  < 0 ? 0 : status.progress;
				result.add(status);
			} else if (DownloadHelper.isWattingCurrent(pkName)) {
				status.status = STATUS_DOWNLOAD_WATI;
				status.progress = 0;
				result.add(status);
			} else if (AppInfoManager.isInstalled(pkName)) {
				status.status = STATUS_INSTALLED;
				status.progress = 0;
				result.add(status);
			} else {
				status.status = STATUS_NORMAL;
				status.progress = 0;
				result.add(status);
			}
			 
			NanoHTTPD.logd("AppStatusProcessor.getStatus pkName-" + pkName + " , status-" + status);
		}
		return result;
	}
	
	/**
	 * There is one entry per requested name, in request order, so duplicate names produce
	 * duplicate entries.
	 */
	private final class StatusInfo {
		String packageName;
		String status;
		int progress;
		StatusInfo(String pkName) {
			packageName = pkName;
		}
		public String toString() {
		    return  "StatusInfo:[packageName-" + packageName + ", status-" + status + ", progress-" + progress + "]" ;
		}
	}
	
}
