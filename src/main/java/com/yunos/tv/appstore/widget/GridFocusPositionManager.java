/*
 * Focus position manager for a vertically flipping grid that swallows a D-pad key going against a
 * flip still in progress. The grid is supplied through setGridView; while none is set, or once its
 * flip has finished, every key goes to the superclass.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.yunos.tv.app.widget.focus.FocusFlipGridView;
import com.yunos.tv.as.lib.ALog;

public class GridFocusPositionManager extends FixDownUpEventFocusMgr {
	private FocusFlipGridView mGridView;
	public GridFocusPositionManager(Context context) {
		super(context);
	}

	public GridFocusPositionManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridFocusPositionManager(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        boolean b = true; 
   
		if(mGridView != null ){
			if(!mGridView.isFlipFinished()){
				ALog.d("test", "onKeyDown gridd:" + mGridView + ", keyCode:" + keyCode + ", grid.isFlipDown():" + mGridView.isFlipDown());
				// Example: during a downward flip, UP returns true here without reaching super,
				// while DOWN, LEFT and RIGHT pass through.
				if(keyCode == KeyEvent.KEYCODE_DPAD_UP && mGridView.isFlipDown()
						|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !mGridView.isFlipDown()){
					// Returning true reports the key as handled, so super.onKeyDown never sees it.
					return b;
				}
			}
		}
		b = super.onKeyDown(keyCode, event);
        ALog.d(TAG, "onKeyDown "+event.getKeyCode()+",getFocusedChild():"+ getFocusedChild()+",b :"+b);
    	return b;
	}
	
	public void setGridView(FocusFlipGridView gridd){
		// Passing null switches the filtering off.
		mGridView = gridd;
	}
}
