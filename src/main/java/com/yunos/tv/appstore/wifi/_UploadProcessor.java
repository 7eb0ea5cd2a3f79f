/*
 * Handles an APK that arrives by Wi-Fi upload. It parses the temporary file with the package
 * manager and keeps one copy per package, named after the package. It starts a local install when
 * that copy is newer than what is installed. parseApk reads both the upload and any copy already
 * on disk, postStatus records the kept file in AppStatusManager before the install call, and
 * getName supplies the label. The response carries the package name on success, or a parse-fail
 * code and message.
 */
package com.yunos.tv.appstore.wifi;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.AppStatus;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.business.util.NativeAppInfoUtil;
import com.yunos.tv.appstore.vo.DownloadingAppInfo;
import com.yunos.tv.appstore.vo.NativeAppInfo;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.lib.ValueUtil;

import java.io.File;

public class _UploadProcessor implements IProcessor {

	public CommonResponse process(String tmpPath, String fileName) {
		NanoHTTPD.logd("_UploadProcessor.process path-" + tmpPath);
		CommonResponse cr = new CommonResponse();
		File tmp = new File(tmpPath);
		PackageManager pm = ASApplication.getInstance().getPackageManager();
		// Null when the file is missing, is not a regular file, or the package manager cannot read
		// it as an archive.
		PackageInfo packageInfo = parseApk(pm, tmp);
		if (packageInfo == null) {
			tmp.delete();
			cr.success = false;
			cr.code = CODE_PARSE_FAIL;
			cr.msg = StringUtil.encodeUTF8("文件解析失败");
			ASApplication.showToast("您上传的文件:" + fileName + "解析失败", Toast.LENGTH_LONG);
		} else {
			String packageName = packageInfo.packageName;
			// The kept copy sits beside the upload as <packageName>.apk in the same directory, so
			// repeated uploads of one package compete for this one name.
			File target = new File(tmp.getParent(), packageName + ".apk");
			if (target.exists()) {
				PackageInfo pi = parseApk(pm, target);
				// 比较版本号并保留较高版本的文件
				if (packageInfo.versionCode > pi.versionCode) {
					target.delete();
					tmp.renameTo(target);
				} else {
					// Equal versionCodes keep the copy already on disk and drop the upload; the
					// kept copy is the one compared, posted and installed below.
					tmp.delete();
					packageInfo = pi;
				}
			} else {
				tmp.renameTo(target);
			}
			// 只安装版本号较高的APP
			NativeAppInfo nai = NativeAppInfoUtil.getInstalledAppInfo(packageName);
			// No installed copy: install the kept file, using the label read from the archive
			// itself.
			if (nai == null) {
				String name = getName(pm, packageInfo.applicationInfo);
				postStatus(packageInfo, target);
				_InstallProcessor.doInstallLocakApk(target.getAbsolutePath(), name);
			} else {
				// Already installed: install only when the kept file's versionCode is strictly
				// higher, e.g. 12 over an installed 11; an equal or lower one is deleted and a
				// toast reports it as installed.
				if (packageInfo.versionCode > nai.getVersionCode()) {
					postStatus(packageInfo, target);
					_InstallProcessor.doInstallLocakApk(target.getAbsolutePath(), nai.getName());
				} else {
					ASApplication.showToast("应用 " + nai.getName() + "已安装", Toast.LENGTH_LONG);
					target.delete();
				}
			}
			// Result is set for every parsed upload, including the already-installed case, so
			// success responses always name the package.
			Result result = new Result(packageName);
			cr.data = result;
		}

		NanoHTTPD.logd("_UploadProcessor.process response-" + cr);
		return cr;
	}

	private PackageInfo parseApk(PackageManager pm, File file) {
		if (!file.exists() || !file.isFile()) {
			return null;
		}
		return pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
	}

	/**
	 * Describes the kept file with its package name, local path, version, size and label, and
	 * posts it to AppStatusManager with status DOWNLOAD_COMPLETED.
	 */
	private void postStatus(PackageInfo packageInfo, File file) {
		DownloadingAppInfo info = new DownloadingAppInfo(packageInfo.packageName);
		info.setLocalUri(file.getAbsolutePath());
		info.setVersionCode(packageInfo.versionCode);
		info.setVersionName(packageInfo.versionName);
		info.setSizeString(ValueUtil.parseK2M(file.length()));
		info.setName(getName(ASApplication.getContext().getPackageManager(), packageInfo.applicationInfo));
		info.setRequestTime(System.currentTimeMillis());
		info.setStatus(AppStatusEnum.DOWNLOAD_COMPLETED);
		NanoHTTPD.logd("_UploadProcessor.postStatus info-" + info);
		AppStatusManager.getInstance().changeAppStatus(new AppStatus(info, AppStatusEnum.DOWNLOAD_COMPLETED));
	}

	/**
	 * Returns the application label, or null when applicationInfo is null or the label lookup
	 * throws NullPointerException.
	 */
	private String getName(PackageManager pm, ApplicationInfo applicationInfo) {
		String name = null;
		try {
			if (applicationInfo != null) {
				name = pm.getApplicationLabel(applicationInfo).toString();
			}
		} catch (NullPointerException npe) {
		}
		return name;
	}

	private class Result {
		public String packageName;

		Result(String packageName) {
			this.packageName = packageName;
		}
	}
}
