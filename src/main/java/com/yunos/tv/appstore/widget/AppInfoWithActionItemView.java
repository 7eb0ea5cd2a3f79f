/*
 * Binds one app record to a row of a ranked list: icon, name, download count, star rating, a rank
 * title image, a top-three badge and an action button whose label and progress background follow
 * the record's download or install status. The child views are looked up after inflation, and one
 * click handler is attached to both the button container and the card. Status updates and clicks
 * read the record stored by setNewData, so a record must be bound first. A click runs the
 * download, open or detail operation that matches the status, and each registered listener is told
 * about it along with the row position.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.yunos.tv.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASBaseActivity;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.OperatorSupporter;
import com.yunos.tv.appstore.business.util.AppActionEnum;
import com.yunos.tv.appstore.net.obj.AppInfoWithStateDO;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.as.lib.ALog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class AppInfoWithActionItemView extends FocusRelativeLayout {
    private TextView titleView;
    private TextView downloadCountsView;
    private ASRoundedImageView appIcon;
    private RatingBar ratingBar;
    private HoriProgressView mProgressView;
    private AppInfoWithStateDO mObj;
    private ImageView mRankBadge;
    private ImageView rankTitle;
    /**
     * Zero-based position given to setNewData: 0 selects the first rank image and badge, and the
     * same value is passed back to listeners.
     */
    private int mPosition;
    private AppInfoCardLayout cardLayout;
    /**
     * Created in initMember, so listeners can only be registered after inflation.
     */
    private List<AppInfoWithActionClickListener> listeners;
    private RankItemProgressContainer progressContainer;
    
    public AppInfoWithActionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public AppInfoWithActionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AppInfoWithActionItemView(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child lookups need the inflated hierarchy, so setup waits until
        // super.onFinishInflate has run.
        initMember();
    }
    
    private void initMember() {
        listeners = new ArrayList<AppInfoWithActionClickListener>();
        cardLayout = (AppInfoCardLayout)findViewById(R.id.app_info_card);
        appIcon = (ASRoundedImageView)findViewById(R.id.app_icon);
        titleView = (TextView)findViewById(R.id.app_name);
        downloadCountsView = (TextView)findViewById(R.id.download_times);
        ratingBar = (RatingBar)findViewById(R.id.ratingbar);
        mRankBadge = (ImageView)findViewById(R.id.rank_badge_img);
        
        rankTitle = (ImageView)findViewById(R.id.app_rank_title_img);
        progressContainer = (RankItemProgressContainer)findViewById(R.id.progress_view_container);
        
        // One handler instance serves both the action area and the card, and it tells them apart
        // by view id.
        OnClickListener listener = new MyOnItemClickListener();
        progressContainer.setOnClickListener(listener);
        cardLayout.setOnClickListener(listener);
        
        mProgressView = (HoriProgressView) findViewById(R.id.action_button);
        mProgressView.disableClipTopCorner();
        // The layout editor preview skips this, so the progress bitmap is only set at runtime.
        if (!isInEditMode()) {
            BitmapDrawable processBitmapDrawable = (BitmapDrawable)LocalResManager.instance().
                                            getCachedDrawable(R.drawable.processbar_hori_process);
            mProgressView.setProcessBitmap(processBitmapDrawable.getBitmap());
        }
        // A maximum of 5 with half steps lets a score such as 3.5 show three and a half stars.
        ratingBar.setMax(5);
        ratingBar.setStepSize(0.5f);
    }
    
    public void dispearTitleAndBadge() {
        mRankBadge.setVisibility(View.GONE);
        rankTitle.setVisibility(View.GONE);
    }
    
    public AppInfoWithStateDO getObject() {
        return mObj;
    }
    
    /**
     * Throws NullPointerException before any record is bound, and returns false for a null
     * packageName.
     */
    public boolean isSameApk(String packageName) {
        return this.mObj.getPackageName().equals(packageName);
    }
    
    public void setNewData(final AppInfoWithStateDO obj, int position) {
        this.mObj = obj;
        this.mPosition = position;
        
        // The default icon is shown at once, so a reused row never shows the previous app's icon
        // while the new one loads.
        appIcon.setImageDrawable(LocalResManager.instance().getDefaultAppIcon());
        ImageHandler.display(ImageOptions.createImgParam(obj.getIconUrl(), 
                ResUtil.CARD_IMG_SEARCH_W, ResUtil.CARD_IMG_SEARCH_H), new OnImageLoadListener() {
                    
                    @Override
                    public void onLoadFail(View view, ImageLoadParam param) {
                        super.onLoadFail(view, param);
                        ALog.e(TAG, "Image load failed, " + obj.getIconUrl());
                    }
                    
                    @Override
                    public void onLoadComplete(View view, LoadResult loadResult, ImageLoadParam imageLoadParam) {
                        // A row rebound to another app meanwhile keeps the new app's icon.
                        if (mObj == obj) {
                            appIcon.setImageBitmap(loadResult.bitmap);
                        }
                    }
                });
        
        titleView.setText(obj.getAppName());
        downloadCountsView.setText(getContext().getString(R.string.download_count) 
                                    + obj.getDownloadTimes());
        ratingBar.setRating(obj.getAppScore());
        // Positions 0 to 9 get a title image. A larger position makes rankToResourceId throw, and
        // the title is then hidden but keeps its space, because it is set to INVISIBLE and not
        // GONE.
        try {
            int resourceId = rankToResourceId(position);
            rankTitle.setImageResource(resourceId);
            rankTitle.setVisibility(View.VISIBLE);
        } catch (InvalidParameterException e) {
            rankTitle.setVisibility(View.INVISIBLE);
        }
        // Only positions 0 to 2 get a badge, and every other position removes it from the layout.
        setupRankBadge(position, mRankBadge);
        // Refreshes the button from the new record so the row does not keep the previous app's
        // state.
        updateAppStatus();
    }
    
    /**
     * Maps the bound record's status to a button label and background. Any status without its own
     * case gets the download-now look.
     */
    public void updateAppStatus() {
        int progress = mObj.getProgress();
        AppStatusEnum statusEnum = mObj.getStatus();
        ALog.d(TAG, "status: " + statusEnum);
        switch (statusEnum) {
            case DOWNLOAD_COMPLETED:
                mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.rank_btn_bg));
                mProgressView.setProgress(0, 0);
                mProgressView.setText(getContext().getString(R.string.install));
                mProgressView.resetProgress();
                break;
            case DOWNLOAD_START:
            case DOWNLOAD_PROGRESS:
                mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.rank_btn_progress_bg));
                mProgressView.setText(getContext().getString(R.string.download_cancel));
                // Progress is capped at 100, so a reported 120 is shown as 100.
                mProgressView.setProgress(Math.min(100, progress), 1000);
                break;
            // Only the label and background change here, and the progress shown last stays as it
            // was.
            case DOWNLOAD_PAUSED:
                mProgressView.setProgressBgDrawable(
                        LocalResManager.instance().getCachedDrawable(R.drawable.rank_btn_progress_bg));
                mProgressView.setText(getContext().getString(R.string.download_continue));
                break;
            case DOWNLOAD_WAIT:
                onDownloadStatusWaiting();
                break;
            // Both of these statuses show the same update-now button.
            case WAIT_UPDATE:
            case UPDATE_CANCEL:
                mProgressView.setText(getContext().getString(R.string.update_now));
                mProgressView.setProgress(0, 0);
                mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.rank_btn_bg));
                break;
            case INSTALLED:
                mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.rank_btn_bg));
                mProgressView.setProgress(0, 0);
                mProgressView.setText(getContext().getString(R.string.open));
                break;
            default:
                mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.rank_btn_bg));
                mProgressView.setProgress(0, 0);
                mProgressView.setText(getContext().getString(R.string.download_now));
        }
    }
    
    private void onDownloadStatusWaiting() {
        mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.rank_btn_progress_bg));
        mProgressView.setText(getContext().getString(R.string.download_waiting));
        mProgressView.setProgress(0, 0);
    }

    /**
     * Picks the operation from the current status, runs it, and then tells listeners which action
     * was taken.
     */
    private void onProgressButtonClicked() {
        AppActionEnum action;
        ALog.d(TAG, "onClicked, status: " + mObj.getStatus());
        switch (mObj.getStatus()) {
            case DOWNLOAD_START:
            case DOWNLOAD_PROGRESS:
            // A waiting download is cancelled the same way as a running one.
            case DOWNLOAD_WAIT:
                action = AppActionEnum.CANCEL_DOWNLOAD;
                OperatorSupporter.cancelDownload(mObj.getPackageName());
                break;
            case DOWNLOAD_PAUSED:
                action = AppActionEnum.CONTINUE_DOWNLOAD;
                // Unlike cancel and open, resuming passes no package name.
                OperatorSupporter.continueDownload();
                break;
            case INSTALLED:
                action = AppActionEnum.DO_OPEN;
                OperatorSupporter.open(mObj.getPackageName());
                break;
            // Every other status, including a completed download and the update statuses, is
            // reported as START_DOWNLOAD. doInstall hands the work to the listeners.
            default:
                action = AppActionEnum.START_DOWNLOAD;
                doInstall();
        }
        
        // In the default case each listener is called twice: first the install callback from
        // doInstall, then this action callback.
        if (listeners != null && mObj != null) {
            synchronized(this) {
                for (AppInfoWithActionClickListener l : listeners) {
                    l.rankItemClickedActionClicked(mPosition, mObj, action);
                }
            }
        }
    }
    
    /**
     * Rank is zero-based: 0 shows the first badge, 2 the third, and 3 or more hides the view.
     * bringToFront keeps a shown badge above its siblings.
     */
    private static void setupRankBadge(int rank, ImageView badgeView) {
        int[] images = new int[] {
                R.drawable.top1_icon, R.drawable.top2_icon,
                R.drawable.top3_icon
        };
        if (rank >= images.length) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setImageResource(images[rank]);
            badgeView.setVisibility(View.VISIBLE);
            badgeView.bringToFront();
        }
    }
    
    /**
     * Maps a zero-based rank to one of ten title images, so rank 4 returns top5. Ranks above 9
     * throw, and setNewData catches that to hide the title.
     */
    private static int rankToResourceId(int rank) {
        if (rank > 9) {
            throw new InvalidParameterException("only have 10.");
        }
        int[] imageIds = new int[] {
                R.drawable.top1, R.drawable.top2,R.drawable.top3,
                R.drawable.top4, R.drawable.top5, R.drawable.top6,
                R.drawable.top7, R.drawable.top8, R.drawable.top9, R.drawable.top10
        };
        return imageIds[rank];
    }
    
    /**
     * Passes the install request to each listener, and does nothing while no record is bound.
     */
    private void doInstall() {
        if (mObj != null) {
            for (AppInfoWithActionClickListener l : listeners) {
                l.rankItemClickedActionInstall(mObj);
            }
        }
    }
    
    /**
     * Registering the same listener twice has no effect. Locking on the view matches the iteration
     * in onProgressButtonClicked.
     */
    public void registerItemClickListener(AppInfoWithActionClickListener l) {
        synchronized(this) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }
    
    public void clearItemClickListener() {
        synchronized(this) {
            listeners.clear();
        }
    }
    
    /**
     * A card click notifies listeners first and then opens the detail page for the bound package.
     */
    private class MyOnItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == progressContainer.getId()) {
                onProgressButtonClicked();
            } else if (v.getId() == cardLayout.getId()) {
                synchronized(this) {
                    for(AppInfoWithActionClickListener l : listeners) {
                        l.rankItemClickedDetailClicked(mPosition, mObj);
                    }
                }
                ASBaseActivity.startDetail(getContext(), mObj.getPackageName(), mObj.getAppName());
            }
        }
    }
    
    /**
     * Each callback receives the bound record, and position is the zero-based index given to
     * setNewData.
     */
    public static interface AppInfoWithActionClickListener {
        public void rankItemClickedDetailClicked(int position, AppInfoWithStateDO obj);
        public void rankItemClickedActionClicked(int position, AppInfoWithStateDO obj, AppActionEnum action);
        public void rankItemClickedActionInstall(AppInfoWithStateDO obj);
    }
}
