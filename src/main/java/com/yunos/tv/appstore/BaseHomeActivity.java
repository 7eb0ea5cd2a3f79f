/*
 * Abstract base for home-style screens. onCreate inflates the home layout, wires the search and
 * manage buttons, and installs the focus selector and the scroll adapter, in that order. It then
 * listens for network changes and for update counts. Subclasses supply doRequest and getPageTitle:
 * a reconnect calls doRequest while mNeedReuqest is true, and onRequestSuccess and onRequestError
 * swap the list and the error view. Keys other than back are swallowed until
 * setKeyEventEnable(true) lets a delayed handler message set mIsInited.
 */
package com.yunos.tv.appstore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.base.net.NetConnectionType;
import com.aliyun.base.net.NetworkManager;
import com.taobao.statistic.CT;
import com.yunos.tv.app.widget.focus.FocusPositionManager;
import com.yunos.tv.app.widget.focus.StaticFocusDrawable;
import com.yunos.tv.app.widget.focus.listener.DrawListener;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.activity.AppManageActivity;
import com.yunos.tv.appstore.activity.SearchActivity;
import com.yunos.tv.appstore.adapter.HomeScrollViewAdapter;
import com.yunos.tv.appstore.business.UpdateMgr;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.widget.AdapterFocusScrollerLinearLayout;
import com.yunos.tv.as.lib.ALog;

import java.lang.ref.WeakReference;
import java.util.Properties;

public abstract class BaseHomeActivity extends ASBaseActivity implements NetworkManager.INetworkListener {
    private final String TAG = "BaseHomeActivity";
    /**
     * 网络连通时是否需要重新请求数据
     */
    protected boolean mNeedReuqest = true;
    protected FocusPositionManager mPositionManager;
    protected AdapterFocusScrollerLinearLayout mFocusWrap;
    protected HomeScrollViewAdapter mAdapter;
    /**
     * Delivers message 0, which marks the activity initialised; it is created in onCreate, so
     * setKeyEventEnable must not run before that.
     */
    private Handler mHandler;
    private Boolean mIsInited = false;// 为 false 时忽略按键事件

    /**
     * Undoes onRequestError: the list becomes focusable and visible again and the shared error
     * view is hidden.
     */
    protected void onRequestSuccess() {
        mFocusWrap.setFocusable(true);
        if (mFocusWrap.getVisibility() != View.VISIBLE) {
            mFocusWrap.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.error_view).setVisibility(View.GONE);
    }

    /**
     * Takes the list out of focus and notifies the layout change before hiding it, then fills in
     * the error text and shows the error view in its place.
     */
    protected void onRequestError() {
        mFocusWrap.setFocusable(false);
        mFocusWrap.notifyLayoutChanged();
        mFocusWrap.setVisibility(View.GONE);
        // 显示错误页面
        View errorView = findViewById(R.id.error_view);
        TextView textView = (TextView) errorView.findViewById(R.id.error_text);
        textView.setText("数据加载失败");
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Set by stopFocus and never cleared here, so once focus has been stopped, every later
     * startFocus calls focusStart.
     */
    private boolean isFocusStoped = false;
    /**
     * 停止焦点
     */
    protected void stopFocus() {
        mPositionManager.focusStop();
        isFocusStoped = true;
    }

    /**
     * 开启焦点
     */
    protected void startFocus() {
        // Before any stopFocus call this does nothing.
        if (isFocusStoped) {
            mPositionManager.focusStart();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mHandler = new MyHandler(this);
        // initView must run first, because initFocus and initContent use the focus manager and
        // list it looks up.
        initView();
        initFocus();
        initContent();
        // Removed again in onDestroy; while registered, each reconnect may trigger doRequest.
        NetworkManager.instance().registerStateChangedListener(this);
        registerUpdateListenner();
    }
    
    @Override
    protected void onStart(){
        super.onStart();
        // Runs on every start, so the subclass title is applied whenever the page becomes visible.
        setTile();
    }
    
    /**
     * update count 可升级状态更新的回调
     */
    protected UpdateMgr.IUpdateStatusChangedListener mStatusChangedListener = new UpdateMgr.IUpdateStatusChangedListener() {
        
        @Override
        public void onUpdateDone() {
        }
        
        @Override
        public void onCountChanged(int updateCount, int updatingCount) {
            // onUpdateDone is ignored; only count changes reach the badge.
            setUpdateTipsView(updateCount, updatingCount);
        }
    };

    protected void registerUpdateListenner() {
        // Register and unregister both use MUpdateCountComputer, so an override changes both and
        // the pair stays matched.
        UpdateMgr.getInstance().registerCallback(MUpdateCountComputer(), mStatusChangedListener);
    }
    
    protected void unregisterUpdateListenner(){
        UpdateMgr.getInstance().unreigsterCallack(MUpdateCountComputer());
    }

    protected UpdateMgr.DataComputer MUpdateCountComputer() {
        // Default count set for the badge; a subclass can override it to count a different set.
        return UpdateMgr.HOME_ALL;
    }

    /**
     * Reads the counts directly instead of waiting for the next callback, so the badge is current
     * when the page resumes.
     */
    protected void refreshUpdateTipsStatus(){
        int updateCount = UpdateMgr.getInstance().getCount(MUpdateCountComputer());
        int updatingCount = UpdateMgr.getInstance().getUpdatingCount(MUpdateCountComputer());
        setUpdateTipsView(updateCount, updatingCount);
    }
    
    
    /**
     * 设置可升级提示
     */
    protected void setUpdateTipsView(int updateCount, int updatingCount) {
        ALog.d(TAG, " ------------ > setUpdateBtnView count-"+updateCount +" , updatingCount-"+updatingCount);
        // Both counts are summed: 3 updatable plus 2 updating shows 5, and 120 in total shows
        // "99+".
        int totalCount = updateCount + updatingCount;
        if (totalCount > 0) {
            // Padding and focus are touched only when visibility flips, so repeated nonzero calls
            // only change the text.
            if (updateTips.getVisibility() != View.VISIBLE) {
                showView(updateTips);
                manageBtn.setPadding(ResUtil.getDimension(R.dimen.home_btn_padding), 0, ResUtil.getDimension(R.dimen.home_btn_tips_padding), 0);
                // If the manage button holds focus, focus is requested on it again with FOCUS_DOWN
                // after its padding changes.
                if (manageBtn.hasFocus()) {
                    mPositionManager.requestFocus(manageBtn, View.FOCUS_DOWN);
                }
            }
            // The ternary yields either the String "99+" or a boxed int, and String.valueOf turns
            // either into text.
            updateTips.setText(String.valueOf(totalCount > 99 ? "99+" : totalCount));
        } else {
            if (updateTips.getVisibility() == View.VISIBLE) {
                hideView(updateTips);
                manageBtn.setPadding(ResUtil.getDimension(R.dimen.home_btn_padding), 0, ResUtil.getDimension(R.dimen.home_btn_padding_right), 0);
                if (manageBtn.hasFocus()) {
                    mPositionManager.requestFocus(manageBtn, View.FOCUS_DOWN);
                }
            }
        }
    }
    
  protected void setTile() {
      
      String title = getPageTitle();
      // Only a non-null title that differs from the default home title replaces the title image
      // with text; otherwise the inflated layout stays as it is.
      if (title != null && !title.equals(ResUtil.getString(R.string.home_title))) {
          ImageView mTitleImage = (ImageView) findViewById(R.id.title_image);
          TextView mTitleText = (TextView) findViewById(R.id.title_text);
          
          mTitleText.setText(title);
          hideView(mTitleImage);
          showView(mTitleText);
      }
  }
  
  protected abstract String getPageTitle();

    @Override
    protected String getTag() {
        return TAG;
    }

    protected void showLoadding() {
        View loadding = findViewById(R.id.loadding_view);
        if (loadding.getVisibility() != View.VISIBLE) {
            loadding.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoadding() {
        View loadding = findViewById(R.id.loadding_view);
        if (loadding.getVisibility() != View.GONE) {
            loadding.setVisibility(View.GONE);
        }
    }

    private void initView() {
        mPositionManager = (FocusPositionManager) findViewById(R.id.root);
        mFocusWrap = (AdapterFocusScrollerLinearLayout) findViewById(R.id.focuswrap);
        updateTips = (TextView) findViewById(R.id.update_tips);
        searchBtn = findViewById(R.id.btn_search);
        manageBtn = findViewById(R.id.btn_manage);
        // Each button first records a tracking click and then opens its screen.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                UserTrackHelper.ctrlClicked(CT.Button, "g_0_buttons_p_0_搜索");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(BaseHomeActivity.this,SearchActivity.class);
                startActivity(intent);
            }
        });
        
        manageBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                UserTrackHelper.ctrlClicked(CT.Button, "g_0_buttons_p_1_管理");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(BaseHomeActivity.this,AppManageActivity.class);
                startActivity(intent);
            }
        });
    }

    private TextView updateTips;
    private View searchBtn;
    private View manageBtn;

    private void initFocus() {
        DrawListener mFocus = new StaticFocusDrawable(LocalResManager.instance().getCardFocusDrawable());
        mPositionManager.setSelector(mFocus);
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // The focus centre is the horizontal middle at the bottom edge, for example (960, 1080) on
        // a 1920x1080 screen.
        int centerX = screenW / 2;
        int centerY = screenH;
        mFocusWrap.setCenter(centerX, centerY);
        mFocusWrap.setAutoSearchFocus(true);
    }

    private void initContent() {
        mAdapter = new HomeScrollViewAdapter(this);
        mFocusWrap.setAdapter(mAdapter);
        mFocusWrap.setFocusPositionManager(mPositionManager);
    }

  abstract protected void doRequest();

  protected void setKeyEventEnable(boolean enbale) {
        // Enabling is deferred 50 ms through the handler; disabling first removes any pending
        // message, so a queued enable cannot undo it.
        if (enbale) {
            mHandler.sendEmptyMessageDelayed(0, 50);
        } else {
            mHandler.removeMessages(0);
            mIsInited = false;
        }
    }
  
  /* (non-Javadoc)
   * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
      // A first press of Back or Escape finishes the activity even before keys are enabled;
      // held-key repeats fall through to the later branches.
      if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)
                && (event.getRepeatCount() == 0)) {
          finish();
          return true;
        } else if (mIsInited) {// 初始化完成后才分发按键
            return super.dispatchKeyEvent(event);
        } else {
            // Until initialisation, every other key is consumed and dropped.
            return true;
        }
  }

  @Override
  protected void onDestroy() {
      // Both listeners are dropped before the superclass teardown.
      NetworkManager.instance().unregisterStateChangedListener(this);
      unregisterUpdateListenner();
      super.onDestroy();
  }

  @Override
  protected void onResume() {
      super.onResume();
      // Tracking properties are sent before the badge is refreshed from current counts.
      UpdatePageProperties();
      refreshUpdateTipsStatus();
  }
  
  @Override
  public void onNetworkChanged(boolean isConnected, NetConnectionType lastType, NetConnectionType currentType) {
      logd("onNetworkChanged  isConnected = " + isConnected + " ,mNeedReuqest-"+mNeedReuqest);
      // When mNeedReuqest is false, reconnects are ignored, as are disconnects.
      if (isConnected && mNeedReuqest) {
          doRequest();
      }
  }
  
  /**
   * Holds the activity only weakly, so a queued message does not keep a destroyed activity alive;
   * any message marks it initialised.
   */
  private static class MyHandler extends Handler {

      private WeakReference<BaseHomeActivity> mOuter;
      
       public MyHandler(BaseHomeActivity homeActivity) {
           mOuter = new WeakReference<BaseHomeActivity>(homeActivity);
       }
      @Override
      public void handleMessage(Message msg) {
          BaseHomeActivity mRef = mOuter.get();
          if (mRef == null) {
              return;
          }
          mRef.mIsInited = true;
      }
  }
  
  private void UpdatePageProperties() {
      // Sends an empty property set, and only when tracking is enabled.
      if (UserTrackHelper.USERTRACK_ENABLE) {
          Properties p = new Properties();
          UserTrackHelper.updatePageProperties(this, p);
      }
  }

  @Override
  public String getDynamicPageName() {
      // Page name for tracking, such as "home_null" when getPageTitle returns null.
      return "home_" + getPageTitle();
  }
}
