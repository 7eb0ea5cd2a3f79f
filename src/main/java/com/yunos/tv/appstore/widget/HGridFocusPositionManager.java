/*
 * Horizontal counterpart of the grid focus manager. While the FocusFlipHGridView set through
 * setGridView has not finished flipping, a left or right key opposite the flip direction is
 * consumed and reported as handled. All other keys, and every key when no grid is set or the flip
 * has finished, go to FocusPositionManager.onKeyDown.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.yunos.tv.app.widget.focus.FocusFlipHGridView;
import com.yunos.tv.as.lib.ALog;

public class HGridFocusPositionManager extends FixDownUpEventFocusMgr {
	private FocusFlipHGridView mGridView;
	public HGridFocusPositionManager(Context context) {
		super(context);
	}

	public HGridFocusPositionManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HGridFocusPositionManager(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        boolean b = true; 
   
		if(mGridView != null ){
			if(!mGridView.isFlipFinished()){
				ALog.d("test", "onKeyDown gridd:" + mGridView + ", keyCode:" + keyCode + ", grid.isFlipDown():" + mGridView.isFlipRight());
				// LEFT is consumed while the flip runs right, RIGHT while it runs left. UP and DOWN
				// always reach super.
				if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mGridView.isFlipRight()
						|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !mGridView.isFlipRight()){
					// Returning true marks the key as handled without calling super.
					return b;
				}
			}
		}
		b = super.onKeyDown(keyCode, event);
        ALog.d(TAG, "onKeyDown "+event.getKeyCode()+",getFocusedChild():"+ getFocusedChild()+",b :"+b);
    	return b;
	}
	
	public void setGridView(FocusFlipHGridView gridd){
		// Passing null switches the filtering off.
		mGridView = gridd;
	}
}
