/*
 * Fills the icon of a list item view. A cached icon on the info object is used directly. Otherwise
 * a default icon is shown while the real one loads asynchronously: through DataMgr for installed
 * apps, through the image loader for downloading apps with a logo URL, and from the APK path for
 * the rest. The view's tag holds the package name, so a late callback draws only if the view still
 * shows the same app.
 */
package com.yunos.tv.appstore.util;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.business.AppInfoManager;
import com.yunos.tv.appstore.business.DataMgr;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.vo.ListAppInfo;
import com.yunos.tv.appstore.widget.ASRoundedImageView;

public class UiUtil {

	public static void showAppIcon(final ListAppInfo info, final View itemView) {
		final ASRoundedImageView smallIconView = (ASRoundedImageView) itemView.findViewById(R.id.app_icon);
		// The tag must be set before any request starts, because every callback compares against
		// it.
		smallIconView.setTag(info.getPackageName());
		if (info.getIcon() != null) {
			smallIconView.setImageDrawable(info.getIcon());
		} else {
			if (AppInfoManager.isInstalled(info.getPackageName())) {
				smallIconView.setImageDrawable(LocalResManager.instance().getDefaultAppIcon());
				DataMgr.getInstance().requestInstalledAppIcon(info.getPackageName(),
						new DataMgr.IDataRequestListener<Drawable>() {
					
					@Override
					public boolean onRequestDone(boolean success, Drawable object, AppstoreException error) {
						if (success) {
							String tag = (String) smallIconView.getTag();
							// Drops a result meant for a different package, for example when the
							// view has been reused. The icon is also stored on the info object, so
							// the next call takes the direct path.
							if (tag.equals(info.getPackageName())) {
								smallIconView.setImageDrawable(object);
								info.setIcon(object);
							}
						}
						return true;
					}
				});
			} else {
				smallIconView.setImageDrawable(LocalResManager.instance().getDefaultAppIcon());
				// Only a package that is downloading and has a non-empty logo URL is loaded from
				// the network.
				if(DownloadHelper.isDownloading(info.getPackageName()) && !TextUtils.isEmpty(info.getLogo())){
					ImageLoadParam param = ImageOptions.createImgParam(info.getLogo(),
							ResUtil.CARD_IMG_LIST_W, ResUtil.CARD_IMG_LIST_H);
					ImageHandler.display(param, new OnImageLoadListener(){
						@Override
						public void onLoadFail(View view, ImageLoadParam param){
							super.onLoadFail(view, param);
						}
						
						@Override
						public void onLoadComplete(View view, LoadResult loadResult, ImageLoadParam param) {
							String tag = (String) smallIconView.getTag();
							if (tag.equals(info.getPackageName())) {
								// Unlike the DataMgr paths, this bitmap is not stored on the info
								// object, so each later call loads it again.
								smallIconView.setImageBitmap(loadResult.bitmap);
							}
						}
					});
				}else{
					// Any other uninstalled package gets its icon from the file at the app path.
					DataMgr.getInstance().requestUnInstalledAppIcon(info.getAppPath(),
							new DataMgr.IDataRequestListener<Drawable>() {
						@Override
						public boolean onRequestDone(boolean success, Drawable object, AppstoreException error) {
							if (success) {
								String tag = (String) smallIconView.getTag();
								if (tag.equals(info.getPackageName())) {
									smallIconView.setImageDrawable(object);
									info.setIcon(object);
								}
							}
							return true;
						}
					});
				}
				
			}

		}
	}
}
