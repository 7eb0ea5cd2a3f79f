/*
 * Plain holder of one app item's views (icon, name, rating, download count, status) and the
 * package name bound to them.
 */
package com.yunos.tv.appstore.adapter.entity;

import android.widget.RatingBar;
import android.widget.TextView;

import com.yunos.tv.appstore.widget.ASRoundedImageView;

public class AppInfoViewHolder {

	public String packageName ;
	public ASRoundedImageView appIcon ;
	public TextView appName ;
	public RatingBar rating ;
	public TextView downloadTimes ;
	public TextView status ;

}
