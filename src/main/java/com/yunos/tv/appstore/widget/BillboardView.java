/*
 * Shows a three-entry app ranking card: a background image, plus the name and icon of each of the
 * first three ranked apps, with download counts for the second and third. The constructors inflate
 * the card layout once and add it as the only child. setAdapter then decides whether the card is
 * shown; when it is, showBillboardInfo fills the views from the adapter's rank item and starts
 * asynchronous image loads. A click anywhere on the card reports the whole rank item to the
 * listener set through setOnItemClickListener, so an adapter must be set before clicks carry data.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.yunos.tv.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.app.widget.round.RoundedImageView;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.adapter.entity.AsOnClickListener;
import com.yunos.tv.appstore.adapter.entity.RecType;
import com.yunos.tv.appstore.net.obj.RecItem;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.ResUtil;

public class BillboardView extends FocusRelativeLayout {
	/**
	 * Holds the rank item behind the card. It stays null until setAdapter gets a non-null adapter,
	 * which is why the click handler checks it.
	 */
	private BillboardAdapter mAdapter;
	private LayoutInflater mInflater;
	private ASFocusFrameLayout rootView;
	/**
	 * Receives card clicks from outside. It may be null, in which case clicks are dropped.
	 */
	private AsOnClickListener mClickListener;
	
	/**
	 * The single handler on the inflated root. It reports the click as an app-ranking click with
	 * the rank item, its rank and a fixed position of 0, since the whole card acts as one target.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mClickListener != null && mAdapter != null){
				mClickListener.onPositionClick(RecType.APP_RANKS,mAdapter.datas,mAdapter.datas.rank,0);
			}
		}
	};
	
	public BillboardView(Context context) {
		super(context);
		init(context);
	}

	public BillboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BillboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	/**
	 * Shared by all three constructors, so the layout is built the same way whichever constructor
	 * runs.
	 */
	private void init(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the returned view is the layout's own root, which is then
		// added below as this layout's child.
		rootView = (ASFocusFrameLayout) mInflater.inflate(R.layout.billboard, null);
		initFocusPadding(rootView);
		rootView.setOnClickListener(mOnClickListener);
		this.addView(rootView);
		this.setFocusable(true);
	}
	
	/**
	 * Reads the four focus padding dimensions and passes them to the root's manual padding. This
	 * sets the space the focus highlight takes around the card.
	 */
	private void initFocusPadding(ASFocusFrameLayout view){
	    int left = ResUtil.getDimension(R.dimen.activity_focus_left_padding);
        int top = ResUtil.getDimension(R.dimen.activity_focus_top_padding);
        int right = ResUtil.getDimension(R.dimen.activity_focus_right_padding);
        int bottom = ResUtil.getDimension(R.dimen.activity_focus_bottom_padding);
        view.setManualPadding(left, top, right, bottom);
	}
	/**
	 * 设置榜单数据的Adapter，数据不足三条时隐藏视图
	 * @return 是否显示了榜单
	 */
	public Boolean setAdapter(BillboardAdapter adapter) {
		if (adapter != null) {
			mAdapter = adapter;
			// Three entries are required because showBillboardInfo reads indices 0, 1 and 2
			// directly. For example, a list of two entries hides the card and returns false
			// instead of reaching get(2).
			if(mAdapter.datas == null || mAdapter.datas.appRankList.size() < 3){
				rootView.setVisibility(INVISIBLE);
				rootView.setFocusable(false);
				return false;
			} else {
				rootView.setVisibility(VISIBLE);
				rootView.setFocusable(true);
				showBillboardInfo(mAdapter.datas);
			}
			return true;
		}
		// A null adapter leaves any earlier adapter in place, but still hides the card and takes
		// it out of focus.
		rootView.setVisibility(INVISIBLE);
		rootView.setFocusable(false);
		return false;
	}
	
	public void setOnItemClickListener(AsOnClickListener l) {
		mClickListener = l;
	}
	
	public class BillboardAdapter {
		/**
		 * Only set by setData. It stays null, or keeps its earlier value, when setData is given an
		 * item that is not an AppRankItem.
		 */
		private RecItem.AppRanks.AppRankItem datas;
		public void setData(RecItem recItem) {
			if(recItem instanceof RecItem.AppRanks.AppRankItem){
				this.datas = (RecItem.AppRanks.AppRankItem) recItem;
			}
		}
	}
	/**
	 * Fills the card from the rank item. Each image load is asynchronous, and its listener puts
	 * the bitmap on the view it was created for once loading completes.
	 */
	private void showBillboardInfo(RecItem.AppRanks.AppRankItem datas) {
	    ASRoundedImageView bgImgView = (ASRoundedImageView)rootView.findViewById(R.id.bg_image_view);
	    
		String bgImgUrl = datas.bgImage;
		ImageHandler.display(ImageOptions.createImgParam(bgImgUrl),
                new OnImageLoadListener(bgImgView){

                    @Override
                    public void onLoadFail(View view, ImageLoadParam imageLoadParam) {
                        super.onLoadFail(view, imageLoadParam);
                    }

                    @Override
                    public void onLoadComplete(View view, LoadResult loadResult,
                            ImageLoadParam imageLoadParam) {
                        // The listener is built with the image view, and the callback only sets
                        // the bitmap when that view comes back non-null.
                        if (view != null) {
                            ((RoundedImageView) view).setImageBitmap(loadResult.bitmap);
                        }

                    }

                });
		
		TextView  textApp1 = (TextView) rootView.findViewById(R.id.text_app1);
		textApp1.setText(datas.appRankList.get(0).appName);
		ASRoundedImageView imgApp1 = (ASRoundedImageView) rootView.findViewById(R.id.img_app1);
		ImageHandler.display(ImageOptions.createImgParam(datas.appRankList.get(0).appIcon),
		        new OnImageLoadListener(imgApp1){

		            @Override
		            public void onLoadFail(View view, ImageLoadParam imageLoadParam) {
		                super.onLoadFail(view, imageLoadParam);
		            }

		            @Override
		            public void onLoadComplete(View view, LoadResult loadResult,
		                    ImageLoadParam imageLoadParam) {
		                if (view != null) {
		                    ((RoundedImageView) view).setImageBitmap(loadResult.bitmap);
		                }

		            }

		        });
		
		// The first entry shows only a name and icon; the second and third also get a download
		// count line.
		TextView  textApp2 = (TextView) rootView.findViewById(R.id.text_app2);
		textApp2.setText(datas.appRankList.get(1).appName);
		TextView  textAppTip2 = (TextView) rootView.findViewById(R.id.text_app2_tip);
		String appDownloadTimes = datas.appRankList.get(1).downloadTimes;
		// A missing count shows the label with nothing after it, rather than the text "null".
		if(appDownloadTimes == null) appDownloadTimes = "";
		textAppTip2.setText("下载数:"+appDownloadTimes);
		ASRoundedImageView imgApp2  = (ASRoundedImageView) rootView.findViewById(R.id.img_app2);
		ImageHandler.display(ImageOptions.createImgParam(datas.appRankList.get(1).appIcon),
		        new OnImageLoadListener(imgApp2){

		            @Override
		            public void onLoadFail(View view, ImageLoadParam imageLoadParam) {
		                super.onLoadFail(view, imageLoadParam);
		            }

		            @Override
		            public void onLoadComplete(View view, LoadResult loadResult,
		                    ImageLoadParam imageLoadParam) {
		                if (view != null) {
		                    ((RoundedImageView) view).setImageBitmap(loadResult.bitmap);
		                }

		            }

		        });
		
		TextView  textApp3 = (TextView) rootView.findViewById(R.id.text_app3);
		textApp3.setText(datas.appRankList.get(2).appName);
		TextView  textAppTip3 = (TextView) rootView.findViewById(R.id.text_app3_tip);
		String appDownloadTimes3 = datas.appRankList.get(2).downloadTimes;
        // Same null handling as for the second entry, so the third tip never shows "null".
        if(appDownloadTimes3 == null) appDownloadTimes3 = "";
		textAppTip3.setText("下载数:"+appDownloadTimes3);
		ASRoundedImageView imgApp3 = (ASRoundedImageView)rootView.findViewById(R.id.img_app3);
		ImageHandler.display(ImageOptions.createImgParam(datas.appRankList.get(2).appIcon),
		        new OnImageLoadListener(imgApp3){

		            @Override
		            public void onLoadFail(View view, ImageLoadParam imageLoadParam) {
		                super.onLoadFail(view, imageLoadParam);
		            }

		            @Override
		            public void onLoadComplete(View view, LoadResult loadResult,
		                    ImageLoadParam imageLoadParam) {
		                if (view != null) {
		                    ((RoundedImageView) view).setImageBitmap(loadResult.bitmap);
		                }

		            }

		        });
		
	}
}
