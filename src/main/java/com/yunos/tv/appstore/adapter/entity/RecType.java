/*
 * Kinds of recommendation block, each carrying the Chinese label that getRecType returns.
 */
package com.yunos.tv.appstore.adapter.entity;

public enum RecType {

	CATEGORYS("分类推荐"),
	RECOMMENDS("动态推荐"),
	APP_RECOMMENDS("应用推荐"),
	APP_RANKS("应用排行"),
	CATEGORY_APP_RECOMMENDS("分类应用推荐"),
	OTHER("其他");

	private String type;

	RecType(String type){
		this.type = type;
	}

	public String getRecType(){
		return type;
	}

}
