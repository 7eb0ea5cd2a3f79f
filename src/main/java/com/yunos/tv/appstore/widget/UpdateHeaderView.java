/*
 * A one-by-one grid header that exposes a single clickable child, update_view, as item 0 to the
 * grid code. Clicks on that child are forwarded to an optional listener. It reports no extra
 * expand distance on either side.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.yunos.tv.app.widget.FlipHGridView;
import com.yunos.tv.app.widget.HGridView;
import com.yunos.tv.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.as.lib.ALog;

public class UpdateHeaderView extends FocusRelativeLayout implements HGridView.GridViewHeaderViewExpandDistance, FlipHGridView.FlipGridViewHeaderOrFooterInterface {
	private static final String TAG = "UpdateHeaderView";
	private Context mContext;
	private OnItemClickListener mClickListener;
	public void setOnItemClickListener(OnItemClickListener l) {
		mClickListener = l;
	}
	public interface OnItemClickListener {
		public void onItemClick();
	}
	
	private SparseArray<View> mChildViewMap;
	
	int mHorCount = 1;
	int mVerCount = 1;
	
	public UpdateHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after inflation because init looks up a child view that exists only then.
		init();
	}

	private void init() {
		mChildViewMap = new SparseArray<View>();
		
		View view = findViewById(R.id.update_view);
		// The layout must contain update_view, or this call throws.
		view.setOnClickListener(mOnClickListener);
		mChildViewMap.put(0, view);
		
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	ALog.y("headerView.onClick  " + v);
			// With no listener set, a click is only logged.
			if(mClickListener != null){
				mClickListener.onItemClick();
			}
        }
    };
    

	@Override
	public int getHorCount() {
		return mHorCount;
	}

	@Override
	public int getVerticalCount() {
		return mVerCount;
	}

	@Override
	public View getView(int index) {
		return mChildViewMap.get(index);
	}

	@Override
	public int getViewIndex(View view) {
		// A linear search that returns the first matching key, or -1 for a null view or no match.
		int index = -1;
		if (view != null) {
			for (int i = 0; i < mChildViewMap.size(); i++) {
				index = mChildViewMap.keyAt(i);
				View indexView = mChildViewMap.get(index);
				if (indexView.equals(view)) {
					return index;
				}
			}
		}
		
		return -1;
	}
	
	@Override
	public int getLeftExpandDistance() {
		return 0;
	}
	@Override
	public int getRightExpandDistance() {
		return 0;
	}
}
