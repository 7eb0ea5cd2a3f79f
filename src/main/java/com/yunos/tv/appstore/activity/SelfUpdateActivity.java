package com.yunos.tv.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.yunos.tv.app.widget.focus.FocusButton;
import com.yunos.tv.app.widget.focus.FocusPositionManager;
import com.yunos.tv.app.widget.focus.StaticFocusDrawable;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.selfupdate.SHA1Util;
import com.yunos.tv.as.lib.ALog;

import java.io.File;

public class SelfUpdateActivity extends Activity {
    private static String TAG = "SelfUpdateActivity";
    private String targetFile;
    private String targetSHA1;
    private long targetSize;
    private FocusPositionManager root;
    private TextView updateInfo;
    private FocusButton install;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfupdate);
        initUI();
        // initUI must run first, because initProperty writes to updateInfo and install and
        // initFocusPadding uses install.
        initProperty();
        initFocusPadding();
        root.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts the home screen and consumes the key, so this activity is not finished by
        // the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initFocusPadding() {
        int paddingTop = ResUtil.getDimension(R.dimen.selfupdate_button_focus_padding_top);
        int paddingBottom = ResUtil.getDimension(R.dimen.selfupdate_button_focus_padding_bottom);
        int paddingLeft = ResUtil.getDimension(R.dimen.selfupdate_button_focus_padding_left);
        int paddingRight = ResUtil.getDimension(R.dimen.selfupdate_button_focus_padding_right);
        install.setManualPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private void initUI() {
        updateInfo = (TextView) findViewById(R.id.bs_up_update_info);
        install = (FocusButton) findViewById(R.id.bs_up_install);
        root = (FocusPositionManager) findViewById(R.id.bs_up_update_root);
        root.setSelector(new StaticFocusDrawable(LocalResManager.instance().getCardFocusDrawable()));
    }

    private void initProperty() {
        Intent intent = getIntent();
        targetFile = intent.getStringExtra("targetFile");
        targetSHA1 = intent.getStringExtra("targetSHA1");
        // Defaults to 0 when the extra is missing, and only an empty file has length 0.
        targetSize = intent.getLongExtra("targetSize", 0);
        String info = intent.getStringExtra("updateInfo");
        updateInfo.setText(TextUtils.isEmpty(info)? "": info);

        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    install();
                } catch (Exception e) {
                    Log.d(TAG, "install encounter exception: " + e.getLocalizedMessage());
                    finish();
                }
            }
        });
    }

    public void install() throws Exception {
        File newAPK = new File(targetFile);
        ALog.d(TAG, "target file path: " + targetFile);
        // Makes the file readable by all users (ownerOnly false), so the installer running in
        // another process can open it through the file URI.
        newAPK.setReadable(true, false);

        //校验安装包
        if (newAPK.length() == targetSize && targetSHA1.equalsIgnoreCase(SHA1Util.getSHA1(newAPK))) {

            // Reached only when the length matches and the SHA-1 matches case-insensitively; the
            // length is compared first, so a wrong size skips hashing.
            Log.d(TAG, "SHA1 check success, start to call pm to install new apk: " +
                    targetFile);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + targetFile),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            // The SHA-1 is computed again here only to log it next to the expected values before
            // the file is deleted.
            ALog.d(TAG, "invalid file, file size: " + newAPK.length()
                    + " correct size: " + targetSize
                    + " file sha1: " + SHA1Util.getSHA1(newAPK)
                    + " correct sha1: " + targetSHA1);

            //删除不正确的安装文件
            ALog.d(TAG, "delete invalid file: " + newAPK.delete());
        }
    }
}
