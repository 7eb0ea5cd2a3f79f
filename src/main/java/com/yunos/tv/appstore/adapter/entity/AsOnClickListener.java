/*
 * Callback for a click on a recommendation item, given its RecType, its data object and two
 * positions.
 */
package com.yunos.tv.appstore.adapter.entity;

public interface AsOnClickListener {
	
	public void onPositionClick(RecType type, Object recommendBean,int pos, int recposition);

}
