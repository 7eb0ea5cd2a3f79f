/*
 * Popup panel of up to three stacked text buttons acting on one app; their labels and actions
 * depend on the app's status. setParams must be called before the panel gets key events: it stores
 * the app's details, the owning popup, the list position and the source tag, and picks the
 * buttons. Instead of real view focus, the highlighted button is tracked in current as a view id.
 * It is shown by giving that button the card background and clearing the previous one.
 * dispatchKeyEvent moves the highlight with up and down. On release of enter or center,
 * handleEnter runs the highlighted button's action, sends a click event to user tracking and
 * dismisses the popup.
 */
package com.yunos.tv.appstore.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taobao.statistic.CT;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.business.AppInfoManager;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.OperatorSupporter;
import com.yunos.tv.appstore.business.UpdateMgr;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.vo.ListAppInfo;

public class CardOperationView extends LinearLayout{

    private PopupWindow mPopupWindow;
    private TextView text1;
    private TextView text2;
    private TextView text3;
    /**
     * Id of the highlighted button. Each setParams call resets it to text1's id, and only the
     * up/down handling changes it afterwards.
     */
    private int current;
    private String mPackageName;
    /**
     * Source tag passed through to the update and install calls.
     */
    private String from;
    private String mAbsolutePath;
    private String mAppName;
    /**
     * Holds the status after the auto-update replacement in setParams. Both the labels and the
     * actions are chosen from it, so they always match.
     */
    private AppStatusEnum mStatus;
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    Activity mActivity;
    private int pos;
    
    public CardOperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or this cast throws when the view is built.
        mActivity = (Activity) context;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // text3 stays null when the layout has no such view, and the panel then works with two
        // buttons; the code below checks for this.
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        text3 = (TextView) findViewById(R.id.text3);
    }
    
    /**
     * Returns the list position given to setParams.
     */
    public int getCurrentPos() {
        return pos;
    }

    public String getPackageName() {
        return mPackageName;
    }
    public AppStatusEnum getCurrentState() {
        return mStatus;
    }
    /**
     * 设定参数，并按应用状态设置按钮。
     */
    public void setParams(PopupWindow pWindow,ListAppInfo info,int pos,String from) {
        mPackageName = info.getPackageName();
        mAbsolutePath = info.getAppPath();
        mAppName = info.getName();
        mStatus = info.getStatus();
        this.mPopupWindow = pWindow;
        this.from = from;
        this.pos = pos;
        // When automatic updating is available, a pending update is treated as installed, so the
        // panel offers open and uninstall instead of update.
        if(mStatus == AppStatusEnum.WAIT_UPDATE && UpdateMgr.getInstance().couldAutoUpdate()){
            mStatus = AppStatusEnum.INSTALLED;
        }
        
        // Downloading shows only cancel. Downloaded shows install and delete. Update pending shows
        // update, plus open and uninstall when text3 exists. Any other status shows open plus
        // uninstall. In every case text1 starts highlighted.
        switch (mStatus) {
        case DOWNLOAD_PROGRESS:
        case DOWNLOAD_WAIT:
        case DOWNLOAD_START:
        case DOWNLOAD_PAUSED:
            text1.setText("取消");
            text1.setVisibility(View.VISIBLE);
            text2.setVisibility(View.GONE);
            text1.setBackgroundResource(R.drawable.card_bg_icn);
            current = text1.getId();
            break;
        case DOWNLOAD_COMPLETED:
        case DOWNLOAD_COMPLETED_UPDATEABLE:
            text1.setText("安装");
            text1.setVisibility(View.VISIBLE);
            text2.setText("删除");
            text2.setVisibility(View.VISIBLE);
            text1.setBackgroundResource(R.drawable.card_bg_icn);
            current = text1.getId();
            break;
        case WAIT_UPDATE:
        case UPDATE_CANCEL:
            text1.setText("更新");
            text1.setVisibility(View.VISIBLE);
            // Without a third button, only update is labelled here and text2 is left unchanged.
            if(text3 != null){
                text2.setText("打开");
                text2.setVisibility(View.VISIBLE);
                checkBtn(text3);
            }
            text1.setBackgroundResource(R.drawable.card_bg_icn);
            current = text1.getId();
            break;
        default:
            text1.setText("打开");
            text1.setVisibility(View.VISIBLE);
            checkBtn(text2);
            text1.setBackgroundResource(R.drawable.card_bg_icn);
            current = text1.getId();
            break;
        }
    }
    
    /**
     * Labels the button uninstall and shows it, unless the package is a system app, in which case
     * the button is hidden.
     */
    private void checkBtn(TextView text){
        if(isUninstallForbidden()){
            text.setVisibility(View.GONE);
        }else{
            text.setText("卸载");
            text.setVisibility(View.VISIBLE);
        }
    }
    
    private boolean isUninstallForbidden(){
       return AppInfoManager.isSystem(mPackageName);
    }
    
    /**
     * 处理弹窗内按键：上下键切换按钮焦点，确认键执行对应操作，返回键关闭弹窗
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Starts as consumed, and only the branches that pass the event to the parent change it.
        // So up and down presses that cannot move the highlight are still swallowed by the panel.
        boolean ret = true;
        if (event.getAction() ==  KeyEvent.ACTION_DOWN){
            switch (event.getKeyCode()) {
            // Back closes the popup on key down.
            case KeyEvent.KEYCODE_BACK:
                mPopupWindow.dismiss();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up from text1 does nothing and is consumed. From text2 it moves to text1, and
                // from text3 to text2.
                if(current != text1.getId()){  //当前不是view1,需要移动到view1
                    if(current == text2.getId()){   //当前是view2
                        text2.setBackgroundResource(android.R.color.transparent);
                        text1.setBackgroundResource(R.drawable.card_bg_icn);
                        current = text1.getId();
                    }else if(text3 != null && current == text3.getId()){    //当前是view3
                        text3.setBackgroundResource(android.R.color.transparent);
                        text2.setBackgroundResource(R.drawable.card_bg_icn);
                        current = text2.getId();
                    }else{
                        ret = super.dispatchKeyEvent(event);
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // In the two-button layout, down moves from text1 to text2 only when text2 is
                // shown. For example, a downloading status hides text2, so the highlight stays on
                // cancel.
                if(text3 == null){
                    if(text2.getVisibility()==VISIBLE && current != text2.getId()){     //如果有view2且当前不为view2，则移动到view2
                        text1.setBackgroundResource(android.R.color.transparent);
                        text2.setBackgroundResource(R.drawable.card_bg_icn);
                        current = text2.getId();
                    }
                }else{
                    // The highlight stays put when text2 is hidden, stays on text2 when uninstall
                    // is hidden and stays on text3 at the bottom. These presses are consumed.
                    if(text2.getVisibility()!=VISIBLE || current == text2.getId() && text3.getVisibility()!=VISIBLE){
                        
                    }
                    else if(current == text3.getId()){
                        
                    }else if(current == text1.getId()){    //当前是view1，移动到view2
                        text1.setBackgroundResource(android.R.color.transparent);
                        text2.setBackgroundResource(R.drawable.card_bg_icn);
                        current = text2.getId();
                    }else{      //当前是view2，移动到view3 ，即卸载。
                        text2.setBackgroundResource(android.R.color.transparent);
                        text3.setBackgroundResource(R.drawable.card_bg_icn);
                        current = text3.getId();
                    }
                }
                break;
            default:
                ret = super.dispatchKeyEvent(event);
            }
        }else if (event.getAction() == KeyEvent.ACTION_UP){
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
                handleEnter();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                handleEnter();
                break;
            default:
                ret = super.dispatchKeyEvent(event);
                break;
            }
        }else{
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }
    
    /**
     * Any id other than text1's or text2's is taken as text3. The popup is dismissed after every
     * press, even when the status matches no action.
     */
    private void handleEnter(){
        if(current == text1.getId()){    //当前是view1
            actionView1Click();
        }else if(current == text2.getId()){
            actionView2Click();
        }else{      //当前是view3
            actionView3Click();
        }
        mPopupWindow.dismiss();
    }
    
    /**
     * Runs the text1 action matching the label set in setParams and logs a tracking event named
     * from position, app name and action. For example, position 2 and app name Foo give
     * myapp_p_2_Foo_打开 when opening.
     */
    private void actionView1Click() {
        if (mStatus == AppStatusEnum.WAIT_UPDATE
                || mStatus == AppStatusEnum.UPDATE_CANCEL) {
            OperatorSupporter.update(mPackageName, from);
            UserTrackHelper.ctrlClicked(CT.Button, "myapp_p_"+pos+"_"+mAppName+"_更新", "apk_name="+mPackageName,
                    "app_name="+mAppName);
        } else if (mStatus == AppStatusEnum.INSTALLED) {
            OperatorSupporter.open(mPackageName);
            UserTrackHelper.ctrlClicked(CT.Button, "myapp_p_"+pos+"_"+mAppName+"_打开", "apk_name="+mPackageName,
                    "app_name="+mAppName);
        } else if (mStatus == AppStatusEnum.DOWNLOAD_WAIT
                || mStatus == AppStatusEnum.DOWNLOAD_PROGRESS
                || mStatus == AppStatusEnum.DOWNLOAD_PAUSED
                || mStatus == AppStatusEnum.DOWNLOAD_START) {
            OperatorSupporter.cancelDownload(mPackageName);
            UserTrackHelper.ctrlClicked(CT.Button, "myapp_p_"+pos+"_"+mAppName+"_取消", "apk_name="+mPackageName,
                    "app_name="+mAppName);
        } else if (mStatus == AppStatusEnum.DOWNLOAD_COMPLETED
                || mStatus == AppStatusEnum.DOWNLOAD_COMPLETED_UPDATEABLE) {
            // Installs from the stored file path, passing the source tag and the page label.
            OperatorSupporter.install(mAbsolutePath, mPackageName, mAppName, from,"page");
            UserTrackHelper.ctrlClicked(CT.Button, "myapp_p_"+pos+"_"+mAppName+"_安装", "apk_name="+mPackageName,
                    "app_name="+mAppName);
        }
        
    }
    
    /**
     * text2 means uninstall for installed apps, open for pending updates and delete for downloaded
     * files, matching the labels set in setParams. Downloading statuses hide text2 and match none
     * of these branches.
     */
    private void actionView2Click() {
        if (mStatus == AppStatusEnum.INSTALLED) {
            OperatorSupporter.uninstall(mPackageName,mAppName);
            UserTrackHelper.ctrlClicked(CT.Button, "myapp_p_"+pos+"_"+mAppName+"_卸载", "apk_name="+mPackageName,
                    "app_name="+mAppName);
        }else if(mStatus == AppStatusEnum.WAIT_UPDATE || mStatus == AppStatusEnum.UPDATE_CANCEL){
            OperatorSupporter.open(mPackageName);
            UserTrackHelper.ctrlClicked(CT.Button, "myapp_p_"+pos+"_"+mAppName+"_打开", "apk_name="+mPackageName,
                    "app_name="+mAppName);
        }else if (mStatus == AppStatusEnum.DOWNLOAD_COMPLETED
                || mStatus == AppStatusEnum.DOWNLOAD_COMPLETED_UPDATEABLE) {
            // Removes the downloaded file by package name and path.
            OperatorSupporter.remove(mPackageName, mAbsolutePath);
            UserTrackHelper.ctrlClicked(CT.Button, "myapp_p_"+pos+"_"+mAppName+"_删除", "apk_name="+mPackageName,
                    "app_name="+mAppName);
        }
    }
    
    /**
     * text3 is only ever labelled uninstall, so this action does not check the status.
     */
    private void actionView3Click() {
        OperatorSupporter.uninstall(mPackageName,mAppName);
        UserTrackHelper.ctrlClicked(CT.Button, "myapp_p_"+pos+"_"+mAppName+"_卸载", "apk_name="+mPackageName,
                "app_name="+mAppName);
    }
}
